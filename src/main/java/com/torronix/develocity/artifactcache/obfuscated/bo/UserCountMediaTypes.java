/*
 * Constant JSON media type strings for user-count uploads, their acknowledgements and check
 * responses.
 */
package com.torronix.develocity.artifactcache.obfuscated.bo;

public final class UserCountMediaTypes {

  public static final String USER_COUNT_UPLOAD = "application/vnd.gradle.user-count-upload+json";

  public static final String USER_COUNT_UPLOAD_ACK = "application/vnd.gradle.user-count-upload-ack+json";

  public static final String USER_COUNT_CHECK_RESPONSE = "application/vnd.gradle.user-count-check-response+json";

  /**
   * Private, so the class serves only as a holder of constants.
   */
  private UserCountMediaTypes() {
  }

}
