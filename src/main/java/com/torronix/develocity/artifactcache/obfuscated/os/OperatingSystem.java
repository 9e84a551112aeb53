/*
 * Determines the host's operating system once and hands out that cached instance. Detection asks
 * each OsProbe in DETECTORS and takes the first non-empty answer. Otherwise it classifies the
 * os.name property by substring into a family name, and then into the coarser Family enum. The
 * result pairs that Family with an Identifiers holding the family name, name, version and
 * architecture.
 */
package com.torronix.develocity.artifactcache.obfuscated.os;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * Detects the operating system, first through dedicated detectors and otherwise from the JVM system properties,
 * and exposes its family, name, version and architecture.
 */
public final class OperatingSystem {
    /**
     * Package-visible so MacOsDetector can tag its result with the same family name that os.name
     * parsing produces for macOS.
     */
    static final String MAC_FAMILY = "os x";

    private static final String WINDOWS_FAMILY = "windows";
    private static final String UNKNOWN_FAMILY = "unknown";
    private static final String LINUX_FAMILY = "linux";
    private static final String SOLARIS_FAMILY = "solaris";

    public static final class Identifiers {

        /**
         * Package-visible only; outside code reads it through getFamilyName.
         */
        final String familyName;

        public final String name;
        public final String version;
        public final String arch;

        public Identifiers(String familyName, String name, String version, String arch) {
            this.familyName = familyName;
            this.name = name;
            this.version = version;
            this.arch = arch;
        }
    }

    public enum Family {
        MAC,
        WINDOWS,
        OTHER;

        public boolean isWindows() {
            return this == WINDOWS;
        }

        public boolean isMac() {
            return this == MAC;
        }
    }

    public OperatingSystem(Family family, Identifiers identifiers) {
        this.family = family;
        this.identifiers = identifiers;
    }

    public final Identifiers identifiers;
    public final Family family;

    private static final List<OsProbe> DETECTORS = Collections.singletonList(new MacOsDetector());

    private static @Nullable OperatingSystem cached;

    public static OperatingSystem current() {
       return current(System.getProperties());
    }

    /**
     * The first call detects and stores the result; every later call returns that stored instance
     * and ignores the Properties it passes.
     */
    public static OperatingSystem current(Properties systemProperties) {
        if (cached == null) {
            cached = detect(systemProperties);
        }
        return cached;
    }

    private static OperatingSystem detect(Properties systemProperties) {
        // dedicated detectors first, then fall back to the system properties
        for (OsProbe detector : DETECTORS) {
            Optional<OperatingSystem> maybeOS = detector.detect(systemProperties);
            if (maybeOS.isPresent()) {
                return maybeOS.get();
            }
        }
        return fromProperties(systemProperties);
    }

    /**
     * Example: os.name "Mac OS X" lowercases to "mac os x", which maps to the "os x" family name
     * and Family.MAC; "Linux" gives "linux" and Family.OTHER.
     */
    static OperatingSystem fromProperties(Properties systemProperties) {
        String name = systemProperties.getProperty("os.name");
        String familyName = toFamilyName(name.toLowerCase(Locale.ROOT));
        Family family = toFamily(familyName);
        return new OperatingSystem(
            family,
            new Identifiers(
                familyName,
                name,
                systemProperties.getProperty("os.version"),
                systemProperties.getProperty("os.arch")
            )
        );
    }

    /**
     * Only the Windows and macOS family names get their own enum value; solaris, linux and unknown
     * all collapse to OTHER.
     */
    private static Family toFamily(String familyName) {
        if (familyName.equals(WINDOWS_FAMILY)) {
            return Family.WINDOWS;
        } else if (familyName.equals(MAC_FAMILY)) {
            return Family.MAC;
        } else {
            return Family.OTHER;
        }
    }

    /**
     * The checks run in order with contains on the lowercased name, so the first match wins, and a
     * name matching none becomes "unknown".
     */
    private static String toFamilyName(String name) {
        if (name.contains("windows")) {
            return WINDOWS_FAMILY;
        } else if (name.contains("mac os x") || name.contains("darwin") || name.contains("osx")) {
            return MAC_FAMILY;
        } else if (name.contains("sunos") || name.contains("solaris")) {
            return SOLARIS_FAMILY;
        } else if (name.contains("linux")) {
            return LINUX_FAMILY;
        } else {
            return UNKNOWN_FAMILY;
        }
    }

    public boolean isWindows() {
        return family.isWindows();
    }

    public boolean isMac() {
        return family.isMac();
    }

    public String getFamilyName() {
        return identifiers.familyName;
    }

    public String getName() {
        return identifiers.name;
    }

    public String getVersion() {
        return identifiers.version;
    }
    public String getArch() {
        return identifiers.arch;
    }

    @Override
    public String toString() {
        // Prints the name, such as the sw_vers product name or the raw os.name value, not the
        // family.
        return this.getName();
    }
}
