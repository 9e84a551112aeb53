/*
 * Holds the check-in endpoint path, the content types, the request-id header name and the
 * problem-type names used by the check-in code.
 */
package com.torronix.develocity.artifactcache.obfuscated.constants;

public final class Constants {

    private Constants() {}

    public static final String BUILD_AGENT_PATH = "/build-agent/";
    public static final String CHECKIN_SEGMENT = "checkin";
    public static final String VERSION_SEGMENT = "/v1";

    /**
     * Concatenates to "/build-agent/checkin/v1".
     */
    public static final String CHECKIN_PATH = BUILD_AGENT_PATH + CHECKIN_SEGMENT + VERSION_SEGMENT;

    public static final String REQUEST_ID_HEADER = "X-Request-Id";

    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String PROBLEM_JSON_CONTENT_TYPE = "application/problem+json";

    private static final String PROBLEM_TYPE_PREFIX = "urn:develocity:build-agent:";
    /**
     * Each problem type is the private prefix followed by a suffix such as bad-request.
     */
    public static final String BAD_REQUEST_PROBLEM_TYPE = PROBLEM_TYPE_PREFIX + "bad-request";
    public static final String CLIENT_ERROR_PROBLEM_TYPE = PROBLEM_TYPE_PREFIX + "client-error";
    public static final String SERVER_ERROR_PROBLEM_TYPE = PROBLEM_TYPE_PREFIX + "server-error";
}
