/*
 * Logging contract with four levels, each optionally taking a Throwable, plus info output tagged
 * with a Style. Callers can ask whether the implementation renders styles and whether it talks to
 * an interactive console.
 */
package com.torronix.develocity.artifactcache.obfuscated.logging;

public interface StyledLogger {

    void info(String message);

    void info(String message, Throwable throwable);

    void info(Style style, String message);

    void error(String message);

    void error(String s, Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    /**
     * Lets a caller tell whether passing a Style has any visible effect.
     */
    boolean supportsStyling();

    boolean isInteractive();

    /**
     * Formatting hints for info output; PrintStreamLogger drops the style and prints the plain
     * message.
     */
    enum Style {
        Normal,
        Header,
        UserInput,
        Identifier,
        Description,
        ProgressStatus,
        Success,
        SuccessHeader,
        Failure,
        FailureHeader,
        Info,
        Error
    }

}
