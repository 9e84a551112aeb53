package com.torronix.develocity.artifactcache.obfuscated.checkin;

import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

/**
 * Represents a single build agent check-in interaction.
 */
public interface CheckIn {

    /**
     * Checks if check-in has been started (i.e. {@link #startCheckIn(CheckInAction)} has been called).
     */
    boolean isCheckedIn();

    /**
     * Asynchronously starts the check-in with the server.
     *
     * @return {@code true} if check-in was started, or {@code false} if not (i.e. if check-in was already started)
     */
    boolean startCheckIn(CheckInAction checkInAction);

    /**
     * Blocks the calling thread while waiting for the result of check-in from the server.
     *
     * @throws CheckInException if check-in fails
     */
    CheckInResult getCheckInResult() throws CheckInException;

}
