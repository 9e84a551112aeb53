/*
 * Contract for performing one check-in and naming the server it targets.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.access.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

public interface CheckInAction {
    /**
     * Interface fields are implicitly constants, and HttpCheckInAction uses this one as its retry
     * count.
     */
    int maxAttempts = 3;

    CheckInResult checkIn(AccessKeyRegistry accessKeyRegistry);

    ServerAddress getServerAddress();
}
