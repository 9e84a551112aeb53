/*
 * Version type for the build-side plugin or extension. It hands its Version to AbstractVersion
 * together with a pattern of major.minor, an optional patch and an optional dash suffix, such as
 * "3.17" or "3.17.1-rc-1".
 */
package com.torronix.enterprise.version.buildagent;

import com.torronix.develocity.artifactcache.obfuscated.version.AbstractVersion;
import com.torronix.develocity.artifactcache.obfuscated.version.Version;

import java.util.regex.Pattern;

/**
 * Version of the build-side plugin or extension.
 */
public final class BuildAgentVersion extends AbstractVersion<BuildAgentVersion> {

    private static final Pattern PATTERN = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?(-.+)?");

    private BuildAgentVersion(Version version) {
        super(version, PATTERN);
    }
}
