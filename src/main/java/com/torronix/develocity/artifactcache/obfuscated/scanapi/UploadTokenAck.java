/*
 * Accepted upload-token reply: scan id, view URL, upload URL and upload token, all required by
 * UploadTokenResult, plus an optional message.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

public final class UploadTokenAck {
    public final String scanId;
    public final String viewUrl;
    public final String uploadToken;
    @Nullable
    public final String message;
    public final String uploadUrl;

    /**
     * The constructor takes the token before the upload URL, unlike the field declaration order.
     */
    public UploadTokenAck(String scanId, String viewUrl, String uploadToken, String uploadUrl, @Nullable String message) {
        this.scanId = scanId;
        this.viewUrl = viewUrl;
        this.uploadUrl = uploadUrl;
        this.uploadToken = uploadToken;
        this.message = message;
    }
}
