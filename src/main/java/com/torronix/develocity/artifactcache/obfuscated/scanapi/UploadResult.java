/*
 * Parses the server's reply to a scan upload into success or an UploadFailure, picking the parser
 * by content type. An ack must have an empty body, a failure body is read as its message and retry
 * fields, and the generic upload response is empty for success or carries a message for failure.
 * hasFailure is true exactly when a failure was stored.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

import com.torronix.develocity.artifactcache.obfuscated.http3.ServerHttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public final class UploadResult {
    private final UploadFailure failure;

    public UploadResult(UploadFailure failure) {
        this.failure = failure;
    }

    public boolean hasFailure() {
        return failure != null;
    }

    public UploadFailure getFailure() {
        return failure;
    }


    public static UploadResult success() {
        return new UploadResult(null);
    }

    public static UploadResult failed(UploadFailure failure) {
        return new UploadResult(failure);
    }

    public static UploadResult parse(ServerHttpResponse response) throws IOException {
        String contentType = Optional.ofNullable(response.getContentType()).orElse("null");
        switch (contentType) {
            case MediaTypes.SCAN_UPLOAD_ACK:
                return parseAckResponse(response);
            case MediaTypes.SCAN_UPLOAD_FAILURE:
                return parseFailureResponse(response);
            case MediaTypes.SCAN_UPLOAD_RESPONSE:
                return parseUploadResponse(response);
            default:
                throw response.toUnexpectedResponseException();
        }
    }

    private static UploadResult parseUploadResponse(ServerHttpResponse response) throws IOException {
        Map<String, Object> map = response.readObjectMap();
        // An empty object means success, one with a "message" key is a failure, and anything else,
        // such as {"foo":1}, is thrown as unhandled.
        if (map.isEmpty()) {
            return success();
        }

        if (map.containsKey("message")) {
            return fromFailureFields(map);
        }

        throw new IllegalStateException("Unhandled upload response object: " + map);
    }

    private static UploadResult parseAckResponse(ServerHttpResponse response) throws IOException {
        Map<String, String> map = response.readStringMap();
        if (!map.isEmpty()) {
            throw new IllegalStateException("Response is not empty");
        }

        return success();
    }

    private static UploadResult parseFailureResponse(ServerHttpResponse response) throws IOException {
        return fromFailureFields(response.readObjectMap());
    }

    private static UploadResult fromFailureFields(Map<String, Object> map) {
        // The casts expect "message" to be a string and "retry" a boolean; a missing "retry"
        // yields null, which throws NullPointerException when unboxed into the boolean field, and
        // other types throw ClassCastException.
        return failed(new UploadFailure((String) map.get("message"), (Boolean) map.get("retry")));
    }

}
