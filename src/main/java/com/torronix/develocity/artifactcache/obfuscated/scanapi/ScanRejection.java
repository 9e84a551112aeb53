/*
 * Describes why the server rejected a scan: a known Reason, an unrecognized reason string, or
 * neither, each with an optional message. The factories set at most one of reason and
 * unknownReason, so a reason string that is not an enum name keeps its raw text instead of being
 * lost.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public final class ScanRejection {
    public enum Reason {
        AUTHENTICATION_REQUIRED, KEY_REJECTED, PERMISSION_DENIED, PROJECT_ACCESS_REQUIRED, PROJECT_ACCESS_DENIED, INVALID_PROJECT_ID
    }

    @Nullable
    public final Reason reason;

    @Nullable
    public final String message;

    @Nullable
    public final String unknownReason;

    private ScanRejection(@Nullable Reason reason, @Nullable String unknownReason, @Nullable String message) {
        this.reason = reason;
        this.message = message;
        this.unknownReason = unknownReason;
    }

    static ScanRejection withReason(Reason reason, String message) {
        return new ScanRejection(reason, null, message);
    }

    static ScanRejection withUnknownReason(String unknownReason, String message) {
        return new ScanRejection(null, unknownReason, message);
    }

    public static ScanRejection withMessage(String message) {
        return new ScanRejection(null, null, message);
    }

    /**
     * All fields null, used when the reply gave neither a reason nor a message.
     */
    static ScanRejection empty() {
        return new ScanRejection(null, null, null);
    }
}
