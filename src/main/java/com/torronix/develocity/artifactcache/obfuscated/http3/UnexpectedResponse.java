/*
 * Captures the status, content type and Server header of a response the client did not expect, and
 * classifies it as a Varnish auth failure or a Varnish non-auth failure. The two checks are
 * disjoint for Varnish responses, and a response from any other server satisfies neither.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Describes an unexpected HTTP response received from the Develocity server.
 */
public final class UnexpectedResponse {

    public static final String VARNISH_SERVER = "varnish";

    private final int status;

    @Nullable
    private final String contentType;

    @Nullable
    private final String serverHeader;

    public UnexpectedResponse(int status, @Nullable String contentType, @Nullable String serverHeader) {
        this.status = status;
        this.contentType = contentType;
        this.serverHeader = serverHeader;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    @Nullable
    public String getServerHeader() {
        return serverHeader;
    }

    private boolean isVarnish() {
        // The header match ignores case, so "Varnish" or "VARNISH" also count.
        return serverHeader != null && VARNISH_SERVER.equalsIgnoreCase(serverHeader);
    }

    public boolean isVarnishNonAuthFailure() {
        return isVarnish() && !isVarnishAuthFailure();
    }

    public boolean isVarnishAuthFailure() {
        // Only 401 and 403 count here; a Varnish 407 or 500, for example, falls into the non-auth
        // case.
        return isVarnish() && (status == HTTP_UNAUTHORIZED || status == HTTP_FORBIDDEN);
    }

    @Override
    public String toString() {
        return "DevelocityHttpUnexpectedResponse{"
            + "status=" + status
            + ", contentType='" + contentType + '\''
            + ", serverHeader='" + serverHeader + '\''
            + '}';
    }
}
