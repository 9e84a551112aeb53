/*
 * Holds the address a request started from, its id and the URLs it passed through, for attaching
 * to request results and failures.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

import com.torronix.develocity.artifactcache.obfuscated.client.RequestAddress;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Contextual information related to an HTTP request.
 */
public final class RequestContext {

    public final RequestAddress initialRequestAddress;
    public final String requestId;
    public final List<URL> route;

    public RequestContext(
        RequestAddress initialRequestAddress,
        String requestId,
        List<URL> route
    ) {
        this.initialRequestAddress = initialRequestAddress;
        this.requestId = requestId;
        // Wraps the given list in a read-only view, so later changes to the caller's list still
        // show through here.
        this.route = Collections.unmodifiableList(route);
    }

    public URL getRequestUrl() {
        // The last route entry is the URL the request finally reached; an empty route makes this
        // throw IndexOutOfBoundsException.
        return route.get(route.size() - 1);
    }

    @Override
    public String toString() {
        return "DevelocityHttpRequestResultContext{"
            + "requestUrl=" + initialRequestAddress
            + ", requestId='" + requestId + '\''
            + ", route=" + route
            + '}';
    }

}
