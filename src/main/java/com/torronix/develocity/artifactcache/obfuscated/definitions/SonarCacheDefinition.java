/*
 * Declares one content area in the Sonar user home: each directory directly under cache is an
 * element, since the trailing slash makes the pattern directory-only. Directory names ending in
 * the unzip marker suffix are excluded. Directories ending in the extracted marker suffix are
 * given to withSkipSubtreeAfterInclude, a setting that reaches every ContentWalker.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class SonarCacheDefinition extends AbstractContentCollector {

    private final RootLocation root;

    public SonarCacheDefinition(Path sonarUserHome, ConsoleLogger consoleLogger) {
        super(RootType.ToolRootType.SONAR.getToolName(), consoleLogger);
        this.root = RootLocation.ofSonarHome(sonarUserHome);
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        ContentDefinition contentDefinition = ContentDefinition.of(SonarContentType.SONAR_CACHE_ENTRY, "cache/*/");
        // The return value is reassigned each time, because the with methods hand back the
        // definition to use.
        contentDefinition = contentDefinition.withSkipSubtreeAfterInclude(
            directoriesSpec -> directoriesSpec
                .addDirectoryNameSuffixes(SonarContentType.EXTRACTED_MARKER_SUFFIX)
        );
        // These exclusions are merged with the global ones when the walk visitor is built.
        contentDefinition = contentDefinition.withExclusions(
            pathSpec -> pathSpec.addDirectoryNameSuffixes(SonarContentType.UNZIP_MARKER_SUFFIX)
        );
        return Map.of(
            this.root, List.of(contentDefinition)
        );
    }

}
