package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.net.URL;

/**
 * Exception that represents an error in processing a HTTP request. Collects any information about the request.
 */
final class RequestException extends Exception {

  /**
   * Both fields stay null when the constructor used does not supply them, so callers of the
   * getters must handle null.
   */
  @Nullable
  private final String requestId;
  @Nullable
  private final URL requestUrl;

  RequestException(String errorMessage) {
    this(errorMessage, null, null, null);
  }

  RequestException(String errorMessage, Throwable cause) {
    this(errorMessage, cause, null, null);
  }

  RequestException(String errorMessage, @Nullable String requestId, @Nullable URL requestUrl) {
    this(errorMessage, null, requestId, requestUrl);
  }

  /**
   * All other constructors delegate here, passing null for whatever they lack, including the
   * cause.
   */
  RequestException(
    String errorMessage,
    @Nullable Throwable cause,
    @Nullable String requestId,
    @Nullable URL requestUrl
  ) {
    super(errorMessage, cause);
    this.requestId = requestId;
    this.requestUrl = requestUrl;
  }

  /**
   * Gets the ID associated with the request, if any.
   */
  @Nullable
  String getRequestId() {
    return requestId;
  }

  /**
   * Gets the URL associated with this request.
   */
  @Nullable
  URL getRequestUrl() { return requestUrl; }
}
