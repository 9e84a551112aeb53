/*
 * Unchecked exception for a check-in that could not be performed or awaited. It keeps the server
 * address so that it can be turned back into a failed result.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.client.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

public class CheckInException extends RuntimeException {

    private final ServerAddress serverAddress;

    CheckInException(ServerAddress develocityServerAddress, Throwable cause) {
        super(buildMessage(develocityServerAddress), cause);
        this.serverAddress = develocityServerAddress;
    }

    /**
     * Lets callers handle the failure as an ordinary result, with the wrapped cause as its failure
     * cause.
     */
    public CheckInResult getCheckInResult() {
        return CheckInResult.failed(serverAddress, getCause());
    }

    private static String buildMessage(ServerAddress develocityServerAddress) {
        return "Failed to attempt check-in to Develocity server at '" + develocityServerAddress + "' or resolve the result from it";
    }

}
