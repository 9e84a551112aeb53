package com.torronix.develocity.artifactcache.obfuscated.deprecation;

import com.torronix.develocity.artifactcache.obfuscated.logging.Log;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An implementation of {@link DeprecationSettings} that collects deprecations and warnings and reports them to a {@link Log}.
 * With the {@code develocity.deprecation.captureOrigin} system property, the stack trace of deprecated API usages is captured
 * as their origin.
 * By default, only stack frames outside of Java, build tool and Develocity classes are shown as the origin;
 * the {@code develocity.deprecation.displayFullStackTrace} system property shows all stack frames.
 */
public class DeprecationLogger implements DeprecationSettings {
    /**
     * EnumMap keeps categories in declaration order. Each LinkedHashSet keeps insertion order and
     * drops records equal by reference, replacement and origin.
     */
    private final EnumMap<DeprecationCategory, Set<DeprecationRecord>> deprecations = new EnumMap<>(DeprecationCategory.class);
    private final Set<String> warnings = new LinkedHashSet<>();
    private final BuildAgentType buildAgentType;
    
    /**
     * These flags are read from system properties once, at construction. Later changes to the
     * properties do not affect this instance.
     */
    private final boolean enabled = DeprecationSettings.isWarningsEnabled();
    private final boolean captureOrigin = DeprecationSettings.isCaptureOriginEnabled();
    private final boolean displayFullStackTrace = DeprecationSettings.isFullStackTraceEnabled();
    /**
     * Set by the first report that has something to print, so the introductory warning appears at
     * most once per instance.
     */
    private boolean reported = false;

    public DeprecationLogger(BuildAgentType buildAgentType) {
        this.buildAgentType = buildAgentType;
    }

    @Override
    synchronized public void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement) {
        if (enabled) {
            // Only API deprecations capture a stack trace, and only with origin capture on. The
            // trace's own Thread and logger frames start with prefixes that isUserCode drops.
            recordDeprecation(category, oldUsage, replacement, captureOrigin && category == DeprecationCategory.API ? Thread.currentThread().getStackTrace() : NO_ORIGIN);
        }
    }

    @Override
    synchronized public void recordDeprecation(DeprecationCategory category, String oldUsage, String replacement, StackTraceElement[] origin) {
        if (enabled) {
            // With origin capture on, the same usage from two call sites gives two records,
            // because the origins differ.
            deprecations.computeIfAbsent(category, key -> new LinkedHashSet<>())
                    .add(new DeprecationRecord(oldUsage, replacement, origin));
        }
    }

    @Override
    synchronized public void recordWarning(String warning) {
        if (enabled) {
            warnings.add(warning);
        }
    }

    /**
     * Reports all the recorded deprecations to the given log.
     * Clears the collected deprecations afterwards.
     * The first report also adds a comment with additional information about configuring the capture of deprecation origins.
     *
     * @param log the log to report warnings to
     */
    @Override
    synchronized public void report(Log log) {
        // Nothing is printed when nothing was recorded, but both collections are cleared either
        // way.
        if (!(deprecations.isEmpty() && warnings.isEmpty())) {
            if (!reported) {
                reported = true;
                log.warn(String.format("WARNING: The following functionality has been deprecated and will be removed in the next major release of the %s. " +
                                "Run with '-Ddevelocity.deprecation.captureOrigin=true' to see where the deprecated functionality is being used. " +
                                "For assistance with migration, see %s.",
                        buildAgentType.getDisplayName(), buildAgentType.getMigrationGuideUrl()));
            }
            // Walking values() rather than the map keys keeps the output grouped by category in
            // enum order.
            Arrays.stream(DeprecationCategory.values())
                    .forEach(category -> {
                        if (deprecations.containsKey(category)) {
                            deprecations.get(category).forEach(deprecation -> {
                                log.warn(formatDeprecation(category, deprecation));
                                originOf(deprecation.getOrigin()).ifPresent(log::warn);
                            });
                        }
                    });
            // Plain warnings come after all deprecations, in first-recorded order, with duplicates
            // already dropped.
            warnings.forEach(log::warn);
        }

        deprecations.clear();
        warnings.clear();
    }

    private static String formatDeprecation(DeprecationCategory category, DeprecationRecord deprecation) {
        return String.format("- The deprecated \"%s\" %s has been replaced by \"%s\"", deprecation.getDeprecatedReference(), category.getDisplayName(), deprecation.getReplacement());
    }

    /**
     * Returns empty when no frame survives filtering, as with NO_ORIGIN. One frame goes on the
     * Origin line itself; several go on separate lines indented four spaces.
     */
    private Optional<String> originOf(StackTraceElement[] warningOrigin) {
        List<String> relevantStackFrames = Arrays.stream(warningOrigin)
                .filter(element -> displayFullStackTrace || isUserCode(element))
                .map(StackTraceElement::toString)
                .collect(Collectors.toList());
        if (relevantStackFrames.isEmpty()) {
            return Optional.empty();
        } else if (relevantStackFrames.size() == 1) {
            return Optional.of("  Origin: " + relevantStackFrames.get(0));
        } else {
            return Optional.of("  Origin:\n" + relevantStackFrames.stream()
                    .map(s -> "    " + s)
                    .collect(Collectors.joining("\n"))
            );
        }
    }

    /**
     * Plain prefix match on the class name. For example, "java" also excludes javax classes, and
     * "com.torronix" covers this logger's own frames.
     */
    private static boolean isUserCode(StackTraceElement element) {
        String className = element.getClassName();
        return !className.startsWith("java") &&
                !className.startsWith("jdk") &&
                !className.startsWith("sun") &&
                !className.startsWith("com.sun") &&
                !className.startsWith("org.codehaus") &&
                !className.startsWith("org.gradle") &&
                !className.startsWith("org.apache.maven") &&
                !className.startsWith("org.mvndaemon") &&
                !className.startsWith("com.torronix");
    }
}
