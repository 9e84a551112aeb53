/*
 * Path filter backed by the journaled files together with all their ancestor directories.
 */
package com.torronix.develocity.artifactcache.obfuscated.mavenfilter;

import com.torronix.develocity.artifactcache.obfuscated.filter.PathFilter;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the repository files recorded in the Maven file journal, and the directories that hold
 * one of them.
 */
public class MavenJournalFilter implements PathFilter {

    private final Set<Path> usedPaths = new HashSet<>();

    public MavenJournalFilter(Set<Path> usedFiles) {
        for (Path file : usedFiles) {
            // Every ancestor up to the root is added, so /m2/repository/org/foo/foo.jar also
            // admits /m2/repository/org/foo, /m2/repository/org and /m2.
            for (Path p = file; p != null; p = p.getParent()) {
                usedPaths.add(p);
            }
        }
    }

    /**
     * Metadata files never count: at artifact or group level they would make the whole directory
     * one element.
     */
    @Override
    public boolean matches(Path absolutePath) {
        // The prefix test also drops derived names such as maven-metadata-central.xml.sha1.
        return usedPaths.contains(absolutePath) && !absolutePath.getFileName().toString().startsWith("maven-metadata");
    }
}
