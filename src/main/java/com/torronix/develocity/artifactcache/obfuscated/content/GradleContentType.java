/*
 * Lists the kinds of content found under the Gradle user home. Each kind has a relative path
 * prefix, a one-bit mask taken from its ordinal, a lowercase hyphenated label, and a flag that
 * isNested reports. Two fixed sets split the kinds into artifact-cache and setup-cache groups.
 * kind() only checks the first set, so every constant outside it is a setup-cache entry. locate
 * turns a "0b" binary string into a mask, keeps the constants whose bits are set, and logs the
 * result.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import java.util.EnumSet;
import java.util.Locale;

public enum GradleContentType implements ElementType.ContentElementType {
    GRADLE_DEPENDENCY_ACCESSORS("caches/[1-9]*/dependencies-accessors/"),
    /**
     * The true second argument sets refreshSupported, which isNested returns as is.
     */
    GRADLE_FILE_HASHES("caches/[1-9]*/fileHashes", true),
    GRADLE_GENERATED_JARS("caches/[1-9]*/generated-gradle-jars/"),
    GRADLE_GROOVY_DSL("caches/[1-9]*/groovy-dsl/"),
    GRADLE_KOTLIN_DSL("caches/[1-9]*/kotlin-dsl/"),
    GRADLE_TRANSFORMS("caches/[1-9]*/transforms/"),
    GRADLE_WORKER_MAIN("caches/[1-9]*/workerMain/"),
    GRADLE_BUILD_CACHE("caches/build-cache-1/"),
    GRADLE_JARS("caches/jars-9/"),
    GRADLE_MODULES_FILES("caches/modules-2/files-2.1/"),
    GRADLE_MODULES_METADATA("caches/modules-2/metadata-2.", true),
    GRADLE_MODULES_RESOURCES("caches/modules-2/resources-2.1"),
    GRADLE_JDKS("jdks/", true),
    GRADLE_NATIVE("native", true),
    GRADLE_NOTIFICATIONS("notifications"),
    GRADLE_WRAPPER("wrapper/dists/");

    public static final String INCLUDE_GRADLE_CONTENT_ENV_VAR = "DEVELOCITY_ARTIFACT_CACHE_INCLUDE_GRADLE_CONTENT";

    /**
     * Only this set decides kind(). getArtifactCacheTypes hands out this same instance, so a
     * change a caller makes to it also changes what kind() reports.
     */
    private static final EnumSet<GradleContentType> ARTIFACT_CACHE_TYPES =
            EnumSet.of(GRADLE_JDKS,
                    GRADLE_MODULES_FILES,
                    GRADLE_MODULES_METADATA,
                    GRADLE_MODULES_RESOURCES,
                    GRADLE_WRAPPER
            );

    /**
     * kind() never reads this set: GRADLE_TRANSFORMS or GRADLE_BUILD_CACHE, which sit in neither
     * set, still report SETUP_CACHE_ENTRY.
     */
    private static final EnumSet<GradleContentType> SETUP_CACHE_TYPES =
            EnumSet.of(GRADLE_DEPENDENCY_ACCESSORS,
                    GRADLE_FILE_HASHES,
                    GRADLE_GENERATED_JARS,
                    GRADLE_GROOVY_DSL,
                    GRADLE_KOTLIN_DSL
            );

    private final String pathPrefix;
    private final long bitMask;
    private final String label;
    private final boolean refreshSupported;

    GradleContentType(String pathPrefix) {
        this(pathPrefix, false);
    }

    GradleContentType(String pathPrefix, boolean refreshSupported) {
        this.pathPrefix = pathPrefix;
        // The bit is the ordinal, so reordering or inserting constants changes what a given mask
        // selects: GRADLE_DEPENDENCY_ACCESSORS is bit 0 and GRADLE_WRAPPER is bit 15.
        this.bitMask = 1L << ordinal();
        // For example, GRADLE_FILE_HASHES gets the label "gradle-file-hashes".
        this.label = name().toLowerCase(Locale.ROOT).replace("_", "-");
        this.refreshSupported = refreshSupported;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String pathPrefix() {
        return pathPrefix;
    }

    @Override
    public ElementKind kind() {
        return ARTIFACT_CACHE_TYPES.contains(this) ? ElementKind.ARTIFACT_CACHE_ENTRY : ElementKind.SETUP_CACHE_ENTRY;
    }

    @Override
    public boolean isNested() {
        return refreshSupported;
    }

    /**
     * For example, "0b11" selects GRADLE_DEPENDENCY_ACCESSORS and GRADLE_FILE_HASHES. Input
     * without the prefix, or with non-binary digits, throws IllegalArgumentException
     * (NumberFormatException is one), and null input fails in trim.
     */
    public static EnumSet<GradleContentType> locate(String includeGradleContent, ConsoleLogger consoleLogger) {
        var includedTypes = fromBitMask(parseMask(includeGradleContent));
        consoleLogger.print("Locating content types in Gradle User Home: " + includedTypes);
        return includedTypes;
    }

    /**
     * Returns only types natively supported in the Artifact Cache
     */
    public static EnumSet<GradleContentType> getArtifactCacheTypes() {
        return ARTIFACT_CACHE_TYPES;
    }

    public static EnumSet<GradleContentType> getSetupCacheTypes() {
        return SETUP_CACHE_TYPES;
    }

    /**
     * Builds a new set on each call, so callers may change it.
     */
    public static EnumSet<GradleContentType> allTypes() {
        return EnumSet.allOf(GradleContentType.class);
    }

    public static EnumSet<GradleContentType> getAllCacheTypes() {
        // Copies the artifact set before adding the setup set, so the shared static sets stay
        // unchanged. Each call returns a new union of ten types.
        EnumSet<GradleContentType> allCacheTypes = EnumSet.copyOf(ARTIFACT_CACHE_TYPES);
        allCacheTypes.addAll(SETUP_CACHE_TYPES);
        return allCacheTypes;
    }

    private static long parseMask(String includeGradleContent) {
        // Lowercasing accepts "0B", and removing underscores lets digits be grouped, as in
        // "0b1000_0000", which selects GRADLE_JARS (bit 7).
        String maskStr = includeGradleContent.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "");
        if (maskStr.startsWith("0b")) {
            // Base 2 accepts up to 64 digits. A bare "0b" leaves an empty string, which throws
            // NumberFormatException.
            return Long.parseUnsignedLong(maskStr.substring(2), 2);
        }
        throw new IllegalArgumentException(String.format(
                "Invalid value for %s: %s", INCLUDE_GRADLE_CONTENT_ENV_VAR, includeGradleContent
        ));
    }

    /**
     * Bits 16 to 63 have no constant and are ignored. A zero mask gives an empty set.
     */
    private static EnumSet<GradleContentType> fromBitMask(long mask) {
        EnumSet<GradleContentType> included = EnumSet.noneOf(GradleContentType.class);
        for (GradleContentType value : GradleContentType.values()) {
            if ((mask & value.bitMask) != 0) {
                included.add(value);
            }
        }
        return included;
    }

}
