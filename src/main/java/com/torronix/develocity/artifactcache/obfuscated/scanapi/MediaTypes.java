/*
 * Constants for the content types and header names used in scan publishing and upload exchanges;
 * the result parsers switch on the content-type constants to choose how to read a reply.
 */
package com.torronix.develocity.artifactcache.obfuscated.scanapi;

public final class MediaTypes {

    public static final String SCAN_TOKEN_REQUEST = "application/vnd.gradle.scan-token-request+json";
    public static final String SCAN_ACK = "application/vnd.gradle.scan-ack+json";
    public static final String SCAN_REJECTION = "application/vnd.gradle.scan-rejection+json";
    public static final String SCAN = "application/vnd.gradle.scan";

    public static final String SCAN_UPLOAD_ACK = "application/vnd.gradle.scan-upload-ack+json";
    public static final String SCAN_UPLOAD_FAILURE = "application/vnd.gradle.scan-upload-failure+json";
    public static final String SCAN_UPLOAD_RESPONSE = "application/vnd.gradle.scan-upload-response+json";


    public static final String PAYLOAD_SHA512_HEADER = "X-Payload-Sha512";

    public static final String UPLOAD_TOKEN_HEADER = "X-Upload-Token";

    /**
     * Private constructor, since the class holds only constants and is never instantiated.
     */
    private MediaTypes() {
    }
}
