/*
 * Path filter that keeps cache directories whose parsed cache key is in the given set of active
 * versions.
 */
package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.cli.util.CacheDirs;
import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;

import java.nio.file.Path;
import java.util.Set;

public class ActiveVersionFilter implements PathFilter {
    private final Set<String> activeVersions;

    public ActiveVersionFilter(final Set<String> activeVersions) {
        this.activeVersions = activeVersions;
    }

    @Override
    public boolean matches(Path absolutePath) {
        // A path with no parsable key gives null and is kept, so only recognised keys outside the
        // set are rejected.
        String folderName = CacheDirs.parseCacheKey(absolutePath);
        return folderName == null || activeVersions.contains(folderName);
    }
}
