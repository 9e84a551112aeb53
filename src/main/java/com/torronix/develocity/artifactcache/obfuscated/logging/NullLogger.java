/*
 * Implements StyledLogger with methods that do nothing: every message and throwable is dropped and
 * nothing is written anywhere. Both capability queries answer false, in line with a target that
 * renders no output at all.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

public final class NullLogger implements StyledLogger {
    @Override
    public void info(String message) {
    }

    @Override
    public void info(String message, Throwable throwable) {
    }

    @Override
    public void info(Style style, String message) {
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void error(String s, Throwable throwable) {
    }

    @Override
    public void warn(String message) {
    }

    @Override
    public void warn(String message, Throwable throwable) {
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void debug(String message, Throwable throwable) {
    }

    @Override
    public boolean supportsStyling() {
        return false;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

}
