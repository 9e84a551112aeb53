/*
 * Represents a version checked against a two-number major.minor pattern. Every factory goes
 * through parse: strings go straight to Version.parse, while number pairs are first formatted as
 * "major.minor" text. The parsed Version and PATTERN are then handed to AbstractVersion.
 */
package com.torronix.develocity.artifactcache.obfuscated.version2;

import com.torronix.develocity.artifactcache.obfuscated.version.AbstractVersion;
import com.torronix.develocity.artifactcache.obfuscated.version.Version;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

@SuppressFBWarnings(
    value = "SECRD",
    justification = "Pattern regex has been manually confirmed to not introduce DoS vulnerability"
)
public final class MajorMinorVersion extends AbstractVersion<MajorMinorVersion> {

    /**
     * Matches two runs of decimal digits separated by a literal dot.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)");

    public static MajorMinorVersion parse(String version) {
        return new MajorMinorVersion(Version.parse(version));
    }

    public static MajorMinorVersion ofLongs(long major, long minor) {
        // The narrowing casts keep only the low 32 bits, so ofLongs(4294967297L, 0) becomes major
        // 1.
        return ofInts((int) major, (int) minor);
    }

    public static MajorMinorVersion ofInts(int major, int minor) {
        // Formats the numbers as text and parses it again; ofInts(2, 1) parses "2.1".
        return parse(String.format("%d.%d", major, minor));
    }

    private MajorMinorVersion(Version version) {
        super(version, PATTERN);
    }

    @Override
    public String toString() {
        return asString();
    }
}
