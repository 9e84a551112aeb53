/*
 * Derives cacheable build output for Gradle workspaces from the project registries stored in the
 * Gradle user home. The registries are regrouped into workspace roots, each holding the relative
 * paths of the builds inside it. Each root that exists as a directory becomes a root location,
 * with definitions for the build, .gradle and nested build directories of each of its builds. No
 * registries, or no existing root directories, yield no definitions.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.gradle.projectregistry.ProjectRegistry;
import com.torronix.develocity.artifactcache.obfuscated.gradlehome.ProjectRegistryReader;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ProjectContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class WorkspaceContent extends AbstractContentCollector {

    private final Path gradleUserHome;

    public WorkspaceContent(Path gradleUserHome, ConsoleLogger logger) {
        super(RootType.WorkspaceRootType.GRADLE_PROJECT_WORKSPACE.getToolName(), logger);
        this.gradleUserHome = gradleUserHome;
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        List<ProjectRegistry> registries = ProjectRegistryReader.readProjectRegistries(gradleUserHome, consoleLogger());
        if (registries.isEmpty()) {
            consoleLogger().debug("No project registries found, skipping workspace content discovery");
            return Map.of();
        }

        // Example: a registry with root /ws and included builds lib and /other gives /ws holding
        // lib, and /other holding the empty path.
        Map<Path, Set<Path>> rootsToIncludedBuilds = rootsByPath(registries);
        consoleLogger().debugFormat("Discovered %d workspace content root(s) from project registries", rootsToIncludedBuilds.size());

        Map<RootLocation, List<ContentDefinition>> definitions = new LinkedHashMap<>();
        for (Map.Entry<Path, Set<Path>> entry : rootsToIncludedBuilds.entrySet()) {
            Path workspaceRoot = entry.getKey();
            if (!Files.isDirectory(workspaceRoot)) {
                consoleLogger().debugFormat("Skipping workspace root (not a directory): %s", workspaceRoot);
                continue;
            }

            RootLocation key = RootLocation.ofWorkspace(workspaceRoot);

            List<ContentDefinition> contentItems = new ArrayList<>();
            for (Path path : entry.getValue()) {
                String prefix = path.toString().isEmpty()
                        ? ""
                        : path + "/";
                contentItems.add(definition(ProjectContentType.GRADLE_BUILD_ARTIFACTS, prefix + "build/"));
                contentItems.add(definition(ProjectContentType.GRADLE_PROJECT_CACHE, prefix + ".gradle/"));
                contentItems.add(nestedBuildDefinition(prefix + "**/build/"));
            }
            definitions.put(key, contentItems);
        }

        return definitions;
    }

    private static ContentDefinition definition(ElementType elementType, String path) {
        // Both the build and the .gradle definitions are created with mutable content.
        return ContentDefinition.of(elementType, path).withMutableContent();
    }

    private static ContentDefinition nestedBuildDefinition(String path) {
        // Passes a directory matcher that matches only the name src and leaves the other optional
        // parts empty.
        return new ContentDefinition(ProjectContentType.GRADLE_BUILD_ARTIFACTS, path,
            Optional.empty(),
            Optional.of((PathItemMatcher.DirectoryMatcher) dirName -> "src".equals(dirName)),
            Optional.empty(),
            true,
            false);
    }

    private static Map<Path, Set<Path>> rootsByPath(List<ProjectRegistry> registries) {
        Map<Path, Set<Path>> rootsToIncludedBuilds = new LinkedHashMap<>();
        for (ProjectRegistry entry : registries) {
            // Relative included builds resolve against this registry's root; absolute ones become
            // roots of their own with the empty relative path.
            Path rootPath = Path.of(entry.getRootPath());
            for (String includedBuild : entry.getIncludedBuilds()) {
                Path includedBuildPath = Path.of(includedBuild);
                if (includedBuildPath.isAbsolute()) {
                    // Linked maps and sets keep registry order and merge repeats of the same root
                    // or build.
                    rootsToIncludedBuilds.computeIfAbsent(includedBuildPath, p -> new LinkedHashSet<>()).add(Path.of(""));
                } else {
                    rootsToIncludedBuilds.computeIfAbsent(rootPath, p -> new LinkedHashSet<>()).add(includedBuildPath);
                }
            }
        }
        return rootsToIncludedBuilds;
    }
}
