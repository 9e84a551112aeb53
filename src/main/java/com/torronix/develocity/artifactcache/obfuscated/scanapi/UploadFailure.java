/*
 * Failure reported for a scan upload: an optional server message and whether the server says the
 * upload may be retried.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public final class UploadFailure {

    @Nullable
    public final String message;
    public final boolean retry;

    UploadFailure(@Nullable String message, boolean retry) {
        this.message = message;
        this.retry = retry;
    }
}
