/*
 * Builds, once at class initialization, a shared set of desktop and operating-system clutter names
 * to leave out of searches. Generic, Apple and Windows rules are added in that order through
 * builder calls that tell exact names, prefixes and suffixes apart, and file rules from directory
 * rules. getDefaultExclusions returns that same instance on every call, and
 * AbstractContentCollector uses it as its default global exclusion.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.PathItemMatchers;

public class DefaultExclusions {
    /**
     * Built in the static initializer, so an exception here fails class initialization.
     */
    private static final PathItemMatchers DEFAULT_EXCLUSIONS = buildDefaultExclusions();

    public static PathItemMatchers getDefaultExclusions() {
        return DEFAULT_EXCLUSIONS;
    }

    private static PathItemMatchers buildDefaultExclusions() {
        PathItemMatcherBuilder builder = PathItemMatcherBuilder.create();
        addGenericExclusions(builder);
        addAppleExclusions(builder);
        addWindowsExclusions(builder);
        return builder.build();
    }

    private static void addGenericExclusions(PathItemMatcherBuilder builder) {
        // The "~" suffix covers editor backup names such as "notes.txt~".
        builder.addFileNameSuffixes("~");
        builder.addFileNamePrefixes(".fuse_hidden");
        // KDE
        builder.addFileNames(".directory");
        builder.addDirectoryNamePrefixes(".Trash-");
        builder.addFileNamePrefixes(".nfs");
        // Linux
        builder.addFileNames("nohup.out");
    }

    private static void addAppleExclusions(PathItemMatcherBuilder builder) {
        // "Icon\r" ends with a carriage return character and is matched as an exact file name.
        builder.addFileNames(
                ".DS_Store",
                ".AppleDouble",
                ".LSOverride",
                "Icon\r"
        );
        builder.addFileNamePrefixes(
                "._"
        );
        builder.addFileNames(
                ".VolumeIcon.icns",
                ".com.apple.timemachine.donotpresent",
                ".apdisk"
        );
        builder.addDirectoryNames(
                ".DocumentRevisions-V100",
                ".fseventsd",
                ".Spotlight-V100",
                ".TemporaryItems",
                ".Trashes",
                ".AppleDB",
                ".AppleDesktop",
                "Network Trash Folder",
                "Temporary Items"
        );
    }

    private static void addWindowsExclusions(PathItemMatcherBuilder builder) {
        // "Thumbs.db:encryptable" is listed as a full name, colon included.
        builder.addFileNames(
                "Thumbs.db",
                "Thumbs.db:encryptable",
                "ehthumbs.db",
                "ehthumbs_vista.db"
        );
        builder.addFileNameSuffixes(".stackdump");
        // Both casings are added as separate exact names.
        builder.addFileNames(
                "desktop.ini",
                "Desktop.ini"
        );
        builder.addDirectoryNames(
                "$RECYCLE.BIN"
        );
        // The ".lnk" suffix covers Windows shortcut files.
        builder.addFileNameSuffixes(".lnk");
    }
}
