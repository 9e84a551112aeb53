package com.torronix.develocity.artifactcache.obfuscated.deprecation;

import com.torronix.develocity.artifactcache.obfuscated.logging.Log;

/**
 * Interface for registering a deprecated API or use of a system property, project property.
 * Implementations can define what is done with the registered deprecations. Deprecations can be reported right away or collected and reported later.
 * Each type of deprecation has a human-readable display name defined in {@link DeprecationCategory}.
 * The deprecated usage and its replacement are both specified as strings of the same format.
 * For instance, when {@code average} of a {@code NumberList} is  replaced by {@code getAverage} of the {@code NumberStats} class,
 * the deprecated usage and its replacement can be specified as:
 * {@code "NumberList.average"} and {@code "NumberStats.getAverage"}.
 * If the replacement happens without a change in class and method name, the replacement can be specified as:
 * {@code "ClassName.deprecatedMethod"} and {@code "use newArgument parameter of deprecatedMethod"}.
 * Other types of elements can be deprecated similarly.
 */
public interface DeprecationSettings {
    /**
     *  Boolean system property that can be used to mute deprecation warnings
     *  Deprecation messages are enabled by default, or when the value is not {@code true}.
     *  To mute them, set the property to {@code true}.
     */
    String MUTE_WARNINGS_PROPERTY = "develocity.deprecation.muteWarnings";

    /**
     *  Boolean system property that can be used to display origins of deprecated API usages
     *  Capturing origins is disabled by default, or when the value is not {@code true}.
     *  To enable it, set the property to {@code true}.
     */
    String CAPTURE_ORIGIN_PROPERTY = "develocity.deprecation.captureOrigin";

    /**
     *  Boolean system property that can be used to display full origins of deprecated API usages
     *  Displaying the full origin is disabled by default, or when the value is not {@code true}.
     */
    String DISPLAY_FULL_STACK_TRACE_PROPERTY = "develocity.deprecation.displayFullStackTrace";

    /**
     * Shared empty origin. A record with no frames gets no Origin line when reported.
     */
    StackTraceElement[] NO_ORIGIN = new StackTraceElement[]{};

    /**
     * Ignores every call, for when deprecations should not be collected or reported at all.
     */
    DeprecationSettings NOOP = new DeprecationSettings() {
        @Override
        public void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement) {}

        @Override
        public void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement, StackTraceElement[] origin) {}

        @Override
        public void recordWarning(String warning) {}

        @Override
        public void report(Log log) {}
    };
    
    /**
     * Implementations may capture the caller's stack as the origin of this deprecation.
     */
    void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement);
    /**
     * The caller supplies the origin here; pass NO_ORIGIN when none is known.
     */
    void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement, StackTraceElement[] origin);
    void recordWarning(String warning);
    /**
     * Writes what has been recorded to the given log.
     */
    void report(Log log);

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case. Any other
     * value, or no property, keeps warnings on.
     */
    static boolean isWarningsEnabled() {
        return !Boolean.getBoolean(MUTE_WARNINGS_PROPERTY);
    }

    static boolean isCaptureOriginEnabled() {
        return Boolean.getBoolean(CAPTURE_ORIGIN_PROPERTY);
    }

    static boolean isFullStackTraceEnabled() {
        return Boolean.getBoolean(DISPLAY_FULL_STACK_TRACE_PROPERTY);
    }

}
