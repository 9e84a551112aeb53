/*
 * Parses the server's reply to a scan publish into either an accepted ScanAck or a ScanRejection,
 * choosing the parser by the response content type. An ack body must carry "id" and "scanUrl" keys
 * or an IllegalStateException is thrown; a rejection body may carry "reason" and "message", with
 * unknown reason names kept as raw text. isRejected is true whenever no ack is stored.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public final class ScanResult {

    private final ScanAck published;
    private final ScanRejection rejection;

    public ScanResult(ScanAck published, ScanRejection rejection) {
        this.published = published;
        this.rejection = rejection;
    }

    public boolean isRejected() {
        return published == null;
    }

    public ScanAck getPublished() {
        return published;
    }

    public ScanRejection getRejection() {
        return rejection;
    }

    public static ScanResult accepted(ScanAck ack) {
        return new ScanResult(ack, null);
    }

    public static ScanResult rejected(ScanRejection rejection) {
        return new ScanResult(null, rejection);
    }

    public static ScanResult parse(ServerHttpResponse response) throws IOException {
        // A missing content type becomes the string "null", which matches no case, so it reaches
        // the default branch instead of the switch throwing NullPointerException on a null string.
        String contentType = Optional.ofNullable(response.getContentType()).orElse("null");
        switch (contentType) {
            case MediaTypes.SCAN_ACK:
                return parseAckResponse(response);
            case MediaTypes.SCAN_REJECTION:
                return parseRejectionResponse(response);
            default:
                // Any other content type ends parsing by throwing the exception the response
                // builds for itself.
                throw response.toUnexpectedResponseException();
        }
    }

    private static ScanResult parseAckResponse(ServerHttpResponse response) throws IOException {
        return fromAckFields(response.readStringMap());
    }

    private static ScanResult fromAckFields(Map<String, String> map) {
        String scanId = map.get("id");
        if (scanId == null) {
            throw new IllegalStateException("Response did not include 'id' key");
        }

        String viewUrl = map.get("scanUrl");
        if (viewUrl == null) {
            throw new IllegalStateException("Response did not include 'scanUrl' key");
        }

        return ScanResult.accepted(new ScanAck(scanId, viewUrl, map.get("message")));
    }

    private static ScanResult parseRejectionResponse(ServerHttpResponse response) throws IOException {
        Map<String, String> map = response.readStringMap();

        String reason = map.get("reason");
        String message = map.get("message");
        // With no reason, the message alone decides between an empty rejection and a message-only
        // one.
        if (reason == null) {
            if (message == null) {
                return ScanResult.rejected(ScanRejection.empty());
            }

            return ScanResult.rejected(ScanRejection.withMessage(message));
        }

        try {
            // valueOf needs the exact enum name, such as "KEY_REJECTED"; "key_rejected" or a
            // reason this enum lacks throws IllegalArgumentException and is kept as an unknown
            // reason.
            return ScanResult.rejected(ScanRejection.withReason(ScanRejection.Reason.valueOf(reason), message));
        } catch (IllegalArgumentException e) {
            return ScanResult.rejected(ScanRejection.withUnknownReason(reason, message));
        }
    }
}
