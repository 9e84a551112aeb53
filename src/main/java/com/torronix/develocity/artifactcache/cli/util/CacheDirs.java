/*
 * Extracts version-like keys and cache names from paths inside a Gradle user home. parseCacheKey
 * searches anywhere in the path for a versioned directory under caches or notifications, or for a
 * wrapper distribution directory.
 */
package com.torronix.develocity.artifactcache.cli.util;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.restore.PathSeparators;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheDirs {

    private static final String CACHES_DIR = "caches";

    /**
     * Group 1 needs a name starting with a digit, so "caches/8.5/x" gives "8.5" but
     * "caches/modules-2" does not match; group 2 is lazy, so "wrapper/dists/gradle-8.5-rc-1-all"
     * gives "8.5-rc-1".
     */
    private static final Pattern CACHE_PATH_PATTERN = Pattern.compile(
        "(?:" +
            // Capture the versioned directory after 'caches/' or 'notifications/'
            "(?:" + CACHES_DIR + "|notifications)/(\\d+[^/]*+)" +
            "|" +
            // Capture wrapper dist dirs and handle both -bin and -all suffixes
            "wrapper/dists/gradle-(\\d+[^/]*?)-(?:bin|all)" +
            ")(?:/|$)"
    );

    @Nullable
    public static String parseCacheKey(Path path) {
        String pathStr = PathSeparators.toUnixSeparators(path);
        Matcher matcher = CACHE_PATH_PATTERN.matcher(pathStr);
        if (matcher.find()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String group = matcher.group(i);
                if (group != null) {
                    return group;
                }
            }
        }
        return null;
    }

    @Nullable
    public static String getCacheName(Path path) {
        // Expects a path of the form caches/<cacheName>/...
        if (path.getNameCount() < 2) {
            return null;
        }

        // The first name must be exactly caches, so "caches/modules-2/files" gives "modules-2" and
        // "home/u/caches/x" gives null.
        if (CACHES_DIR.equals(path.getName(0).toString())) {
            return path.getName(1).toString();
        } else {
            return null;
        }
    }
}
