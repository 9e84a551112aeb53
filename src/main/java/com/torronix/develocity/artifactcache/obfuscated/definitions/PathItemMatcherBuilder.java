/*
 * Collects exact names, prefixes, suffixes and custom matchers, kept apart for files and
 * directories, and turns each group into one OR matcher. build() makes and caches the pair; after
 * that every mutator throws IllegalStateException. Because it implements both spec interfaces,
 * PathItemMatcher.build, FileMatcher.of and DirectoryMatcher.of can hand it to a consumer.
 * fileFilter() and directoryFilter() do not check the built state, so FileMatcher.of and
 * DirectoryMatcher.of read a single group without building.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcherSpec;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.FileMatcher;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.FileMatcherSpec;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.PathItemMatchers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

public class PathItemMatcherBuilder implements DirectoryMatcherSpec, FileMatcherSpec {

    /**
     * Name rules are sets, so adding a name twice has no effect; custom matchers are lists kept in
     * insertion order.
     */
    private final Set<String> fileNames = new HashSet<>();
    private final Set<String> fileNamePrefixes = new HashSet<>();
    private final Set<String> fileNameSuffixes = new HashSet<>();
    private final List<FileMatcher> fileMatchers = new ArrayList<>();

    private final Set<String> exactDirectoryNames = new HashSet<>();
    private final Set<String> directoryNamePrefixes = new HashSet<>();
    private final Set<String> directoryNameSuffixes = new HashSet<>();
    private final List<DirectoryMatcher> directoryMatchers = new ArrayList<>();

    /**
     * Null until build() runs; once set, it freezes the builder.
     */
    @Nullable
    private PathItemMatchers built;

    private PathItemMatcherBuilder() {
    }

    static PathItemMatcherBuilder create() {
        return new PathItemMatcherBuilder();
    }

    public PathItemMatcherBuilder configure(Consumer<PathItemMatcherBuilder> spec) {
        ensureNotBuilt();
        spec.accept(this);
        return this;
    }

    public PathItemMatcherBuilder addFileNames(String... fileNames) {
        ensureNotBuilt();
        this.fileNames.addAll(Arrays.asList(fileNames));
        return this;
    }

    public PathItemMatcherBuilder addFileNameSuffixes(String... fileNameSuffixes) {
        ensureNotBuilt();
        this.fileNameSuffixes.addAll(Arrays.asList(fileNameSuffixes));
        return this;
    }

    public PathItemMatcherBuilder addFileNamePrefixes(String... fileNamePrefixes) {
        ensureNotBuilt();
        this.fileNamePrefixes.addAll(Arrays.asList(fileNamePrefixes));
        return this;
    }

    public PathItemMatcherBuilder addFileMatcher(FileMatcher fileMatcher) {
        ensureNotBuilt();
        fileMatchers.add(fileMatcher);
        return this;
    }

    public PathItemMatcherBuilder addDirectoryNames(String... dirNames) {
        ensureNotBuilt();
        this.exactDirectoryNames.addAll(Arrays.asList(dirNames));
        return this;
    }

    public PathItemMatcherBuilder addDirectoryNamePrefixes(String... dirNamePrefixes) {
        ensureNotBuilt();
        this.directoryNamePrefixes.addAll(Arrays.asList(dirNamePrefixes));
        return this;
    }

    public PathItemMatcherBuilder addDirectoryNameSuffixes(String... dirNameSuffixes) {
        ensureNotBuilt();
        this.directoryNameSuffixes.addAll(Arrays.asList(dirNameSuffixes));
        return this;
    }

    public PathItemMatcherBuilder addDirectoryMatcher(DirectoryMatcher directoryMatcher) {
        ensureNotBuilt();
        directoryMatchers.add(directoryMatcher);
        return this;
    }

    /**
     * Made once and cached, so repeated calls return the same instance.
     */
    public PathItemMatchers build() {
        if (built == null) {
            var directoryFilter = directoryFilter();
            var fileFilter = fileFilter();
            built = new PathItemMatchers(directoryFilter, fileFilter);
        }
        return built;
    }

    private void ensureNotBuilt() {
        if (built != null) {
            throw new IllegalStateException("Cannot modify PathItemMatcherBuilder after build() has been called, use copy() instead to create a new one.");
        }
    }

    /**
     * Makes one predicate per non-empty group: a single entry compares directly, and more entries
     * use contains or anyMatch. Example: names {"a.jar"} and suffixes {".tmp", ".lock"} give two
     * predicates, so "x.tmp" fails the name test but passes the suffix test and matches. An empty
     * prefix or suffix matches every name, since startsWith("") and endsWith("") are always true.
     */
    private static Optional<PathItemMatcher> namesMatcher(Set<String> names, Set<String> prefixes, Set<String> suffixes) {
        List<PathItemMatcher> matchers = new ArrayList<>();
        if (!names.isEmpty()) {
            if (names.size() == 1) {
                matchers.add(names.iterator().next()::equals);
            } else {
                matchers.add(names::contains);
            }
        }
        if (!prefixes.isEmpty()) {
            if (prefixes.size() == 1) {
                String singlePrefix = prefixes.iterator().next();
                matchers.add(item -> item.startsWith(singlePrefix));
            } else {
                matchers.add(item -> prefixes.stream().anyMatch(item::startsWith));
            }
        }
        if (!suffixes.isEmpty()) {
            if (suffixes.size() == 1) {
                String singleSuffix = suffixes.iterator().next();
                matchers.add(item -> item.endsWith(singleSuffix));
            } else {
                matchers.add(item -> suffixes.stream().anyMatch(item::endsWith));
            }
        }
        return combineMatchers(matchers);
    }

    /**
     * No predicates yields empty, meaning the group has no name rule. One is returned as it is,
     * two are OR-ed directly, and three or more are checked with anyMatch.
     */
    private static Optional<PathItemMatcher> combineMatchers(Collection<PathItemMatcher> matchers) {
        if (matchers.isEmpty()) {
            return Optional.empty();
        }
        if (matchers.size() == 1) {
            return Optional.of(matchers.iterator().next());
        }
        if (matchers.size() == 2) {
            Iterator<PathItemMatcher> iterator = matchers.iterator();
            PathItemMatcher left = iterator.next();
            PathItemMatcher right = iterator.next();
            return Optional.of(item -> left.test(item) || right.test(item));
        }
        return Optional.of(item -> matchers.stream().anyMatch(matcher -> matcher.test(item)));
    }

    /**
     * The name predicate becomes a DirectoryMatcher through m::test, so matching uses the file
     * name. Each custom matcher is then OR-ed on in insertion order: one suffix and matchers m1
     * and m2 give ((suffix or m1) or m2). With neither names nor matchers the result is empty.
     */
    Optional<DirectoryMatcher> directoryFilter() {
        Optional<DirectoryMatcher> directoryNamesMatcher = namesMatcher(
            exactDirectoryNames,
            directoryNamePrefixes,
            directoryNameSuffixes
        ).map(m -> m::test);
        for (DirectoryMatcher directoryMatcher : directoryMatchers) {
            directoryNamesMatcher = Optional.of(directoryNamesMatcher.map(a -> a.or(directoryMatcher)).orElse(directoryMatcher));
        }
        return directoryNamesMatcher;
    }

    /**
     * Same construction as directoryFilter, over the file rules.
     */
    Optional<FileMatcher> fileFilter() {
        Optional<FileMatcher> fileNamesMatcher = namesMatcher(
            fileNames,
            fileNamePrefixes,
            fileNameSuffixes
        ).map(m -> m::test);
        for (FileMatcher fileMatcher : fileMatchers) {
            fileNamesMatcher = Optional.of(fileNamesMatcher.map(a -> a.or(fileMatcher)).orElse(fileMatcher));
        }
        return fileNamesMatcher;
    }
}
