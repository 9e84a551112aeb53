/*
 * Describes one content search: the element type, a glob, an optional exclusion spec, an optional
 * subtree-exclusion matcher, an optional acceptance filter, the mutability and parent-directory
 * flags, an archive content filter, and an optional matcher for skipping subtrees after an
 * include. The of factories start with empty options, false flags and PathFilterFactory.acceptAll.
 * Each with or exclude method returns a new record with one part replaced, so calls chain, for
 * example of(t, g).withMutableContent().withMatchParentDirectory(). A replaced part is
 * overwritten, not merged.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.PathFilterFactory;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcherSpec;
import java.util.Optional;
import java.util.function.Consumer;

record ContentDefinition(ElementType elementType,
                                 String globPattern,
                                 Optional<Consumer<PathItemMatcherBuilder>> exclusionsSpec,
                                 Optional<DirectoryMatcher> excludeSubtreeMatcher,
                                 Optional<PathAcceptanceFilter> acceptanceFilter,
                                 boolean hasMutableContent,
                                 boolean matchParentDirectory,
                                 PathFilterFactory archiveContentFilter,
                                 Optional<DirectoryMatcher> skipSubtreeAfterInclude) {

    /**
     * Fills archiveContentFilter with acceptAll and leaves skipSubtreeAfterInclude empty.
     */
    ContentDefinition(ElementType elementType,
                      String globPattern,
                      Optional<Consumer<PathItemMatcherBuilder>> exclusionsSpec,
                      Optional<DirectoryMatcher> excludeSubtreeMatcher,
                      Optional<PathAcceptanceFilter> acceptanceFilter,
                      boolean hasMutableContent,
                      boolean matchParentDirectory) {
        this(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent,
                matchParentDirectory, PathFilterFactory.acceptAll, Optional.empty());
    }

    /**
     * Only skipSubtreeAfterInclude is left empty here.
     */
    ContentDefinition(ElementType elementType,
                      String globPattern,
                      Optional<Consumer<PathItemMatcherBuilder>> exclusionsSpec,
                      Optional<DirectoryMatcher> excludeSubtreeMatcher,
                      Optional<PathAcceptanceFilter> acceptanceFilter,
                      boolean hasMutableContent,
                      boolean matchParentDirectory,
                      PathFilterFactory archiveContentFilter) {
        this(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent,
                matchParentDirectory, archiveContentFilter, Optional.empty());
    }

    static ContentDefinition of(ElementType elementType, String globPattern) {
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), false, false, PathFilterFactory.acceptAll, Optional.empty());
    }

    /**
     * Same as the two-argument factory but keeps the given archive filter.
     */
    static ContentDefinition of(ElementType elementType, String globPattern, PathFilterFactory archiveContentFilter) {
        return new ContentDefinition(elementType, globPattern, Optional.empty(), Optional.empty(), Optional.empty(), false, false, archiveContentFilter, Optional.empty());
    }

    /**
     * Replaces any earlier spec, so calling this twice keeps only the second.
     */
    ContentDefinition withExclusions(Consumer<PathItemMatcherBuilder> exclusionsSpec) {
        return new ContentDefinition(elementType, globPattern, Optional.of(exclusionsSpec), excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeAfterInclude);
    }

    ContentDefinition withAcceptanceFilter(PathAcceptanceFilter acceptanceFilter) {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, Optional.of(acceptanceFilter), hasMutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeAfterInclude);
    }

    ContentDefinition withMutableContent() {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, true, matchParentDirectory, archiveContentFilter, skipSubtreeAfterInclude);
    }

    ContentDefinition withMatchParentDirectory() {
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, true, archiveContentFilter, skipSubtreeAfterInclude);
    }

    ContentDefinition excludeSnapshots() {
        // The matcher gets a directory name. endsWith is case-sensitive, so "1.0-SNAPSHOT" is
        // excluded but "1.0-snapshot" is not. Any earlier subtree matcher is replaced.
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, Optional.of((DirectoryMatcher) fname -> fname.endsWith("-SNAPSHOT")), acceptanceFilter, hasMutableContent, matchParentDirectory, archiveContentFilter, skipSubtreeAfterInclude);
    }

    /**
     * Immutable content leaves out -SNAPSHOT directories; mutable content keeps them.
     */
    ContentDefinition immutable(boolean immutable) {
        // true adds the snapshot exclusion but leaves hasMutableContent as it was. false sets
        // hasMutableContent without adding any exclusion.
        return immutable ? excludeSnapshots() : withMutableContent();
    }

    ContentDefinition excludeSnapshotsIf(boolean condition) {
        // When false, the same instance is returned unchanged.
        if (condition) {
            return excludeSnapshots();
        }
        return this;
    }

    ContentDefinition withSkipSubtreeAfterInclude(java.util.function.Consumer<DirectoryMatcherSpec> spec) {
        // A fresh builder collects the spec's rules. Only its directoryFilter() result is kept in
        // the new record.
        var b = PathItemMatcherBuilder.create();
        spec.accept(b);
        // Throws IllegalArgumentException when the spec added no directory rule.
        DirectoryMatcher dirMatcher = b.directoryFilter().orElseThrow(() -> new IllegalArgumentException("skipSubtreeAfterInclude requires at least one directory matcher"));
        return new ContentDefinition(elementType, globPattern, exclusionsSpec, excludeSubtreeMatcher, acceptanceFilter, hasMutableContent, matchParentDirectory, archiveContentFilter, Optional.of(dirMatcher));
    }

    /**
     * These explicit accessors return the record components unchanged, just as the implicit ones
     * would.
     */
    public ElementType elementType() {
        return elementType;
    }

    public String globPattern() {
        return globPattern;
    }

    public Optional<Consumer<PathItemMatcherBuilder>> exclusionsSpec() {
        return exclusionsSpec;
    }

    public Optional<DirectoryMatcher> excludeSubtreeMatcher() {
        return excludeSubtreeMatcher;
    }

    public Optional<PathAcceptanceFilter> acceptanceFilter() {
        return acceptanceFilter;
    }

    public boolean hasMutableContent() {
        return hasMutableContent;
    }

    public boolean matchParentDirectory() {
        return matchParentDirectory;
    }

    public PathFilterFactory archiveContentFilter() {
        return archiveContentFilter;
    }

    public Optional<DirectoryMatcher> skipSubtreeAfterInclude() {
        return skipSubtreeAfterInclude;
    }
}
