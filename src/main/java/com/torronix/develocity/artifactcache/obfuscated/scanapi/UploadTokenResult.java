/*
 * Parses the server's reply to an upload-token request into either an UploadTokenAck or a
 * ScanRejection, dispatching on the same scan ack and rejection content types that ScanResult
 * uses. An ack must carry "id", "scanUrl", "scanUploadUrl" and "scanUploadToken", and each missing
 * key throws IllegalStateException; rejections follow the same reason and message rules as scan
 * rejections. isRejected is true whenever no ack is stored, and the getters return null for the
 * side not set.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public final class UploadTokenResult {

    @Nullable
    private final UploadTokenAck tokenAck;

    @Nullable
    private final ScanRejection rejection;

    private UploadTokenResult(@Nullable UploadTokenAck tokenAck, @Nullable ScanRejection rejection) {
        this.tokenAck = tokenAck;
        this.rejection = rejection;
    }

    public boolean isRejected() {
        return tokenAck == null;
    }

    @Nullable
    public UploadTokenAck getTokenAck() {
        return tokenAck;
    }

    @Nullable
    public ScanRejection getRejection() {
        return rejection;
    }

    public static UploadTokenResult accepted(UploadTokenAck ack) {
        return new UploadTokenResult(ack, null);
    }

    public static UploadTokenResult rejected(ScanRejection rejection) {
        return new UploadTokenResult(null, rejection);
    }

    public static UploadTokenResult parse(ServerHttpResponse response) throws IOException {
        // A missing content type becomes "null" so the switch, which would throw on a null string,
        // reaches the default branch.
        String contentType = Optional.ofNullable(response.getContentType()).orElse("null");
        switch (contentType) {
            case MediaTypes.SCAN_ACK:
                return parseAckResponse(response);
            case MediaTypes.SCAN_REJECTION:
                return parseRejectionResponse(response);
            default:
                throw response.toUnexpectedResponseException();
        }
    }

    private static UploadTokenResult parseAckResponse(ServerHttpResponse response) throws IOException {
        return fromAckFields(response.readStringMap());
    }

    private static UploadTokenResult fromAckFields(Map<String, String> map) {
        String scanId = map.get("id");
        if (scanId == null) {
            throw new IllegalStateException("Response did not include 'id' key");
        }

        String viewUrl = map.get("scanUrl");
        if (viewUrl == null) {
            throw new IllegalStateException("Response did not include 'scanUrl' key");
        }

        // Keys are checked in order, so a reply lacking both "scanUploadUrl" and "scanUploadToken"
        // reports only the upload URL.
        String uploadUrl = map.get("scanUploadUrl");
        if (uploadUrl == null) {
            throw new IllegalStateException("Response did not include 'scanUploadUrl' key");
        }

        String uploadToken = map.get("scanUploadToken");
        if (uploadToken == null) {
            throw new IllegalStateException("Response did not include 'scanUploadToken' key");
        }

        // The token is passed before the URL to match the constructor's parameter order.
        return UploadTokenResult.accepted(new UploadTokenAck(scanId, viewUrl, uploadToken, uploadUrl, map.get("message")));
    }

    private static UploadTokenResult parseRejectionResponse(ServerHttpResponse response) throws IOException {
        Map<String, String> map = response.readStringMap();

        String reason = map.get("reason");
        String message = map.get("message");
        // With no reason, a message yields a message-only rejection, otherwise an empty one.
        if (reason == null) {
            if (message == null) {
                return UploadTokenResult.rejected(ScanRejection.empty());
            }

            return UploadTokenResult.rejected(ScanRejection.withMessage(message));
        }

        try {
            // An exact enum name such as "PERMISSION_DENIED" maps to a Reason; any other string
            // makes valueOf throw and is kept as an unknown reason.
            return UploadTokenResult.rejected(ScanRejection.withReason(ScanRejection.Reason.valueOf(reason), message));
        } catch (IllegalArgumentException e) {
            return UploadTokenResult.rejected(ScanRejection.withUnknownReason(reason, message));
        }
    }

}
