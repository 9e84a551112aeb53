package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

/**
 * Accepted-scan data from an ack reply: the scan id and view URL, both required by ScanResult when
 * parsing, plus an optional server message.
 */
public final class ScanAck {
    public final String scanId;
    public final String viewUrl;

    @Nullable
    public final String message;

    public ScanAck(String scanId, String viewUrl, @Nullable String message) {
        this.scanId = scanId;
        this.viewUrl = viewUrl;
        this.message = message;
    }
}
