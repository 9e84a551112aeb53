/*
 * Describes one directory under a content root and walks it, handing each included directory and
 * accepted file to a consumer as an absolute path. The walk uses Files.walkFileTree with a visitor
 * that applies directory and file exclusions, an extra file filter, and an optional matcher for
 * directories that are reported but not entered. A failure to read any entry aborts the walk with
 * an unchecked exception. Equality and hashing cover only the root, element type, relative path
 * and mutability flag.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.PathItemMatchers;
import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public record ContentWalker(
    RootLocation contentRoot,
    ElementType elementType,
    Path relativePath,
    PathItemMatchers exclusions,
    boolean mutableContents,
    Predicate<Path> archiveContentFilter,
    Optional<DirectoryMatcher> skipSubtreeAfterInclude
) {

    /**
     * Shared default filter for the shorter constructors; it accepts every file.
     */
    public static final Predicate<Path> acceptAll = path -> true;

    public ContentWalker(RootLocation contentRoot, ElementType elementType, Path relativePath) {
        // The shorter constructors default to no exclusions, immutable contents, the accept-all
        // filter and no subtree skipping.
        this(contentRoot, elementType, relativePath, PathItemMatchers.empty(), false, acceptAll, Optional.empty());
    }

    public ContentWalker(RootLocation contentRoot, ElementType elementType, Path relativePath, boolean mutableFileContents) {
        this(contentRoot, elementType, relativePath, PathItemMatchers.empty(), mutableFileContents, acceptAll, Optional.empty());
    }

    public ContentWalker(RootLocation contentRoot, ElementType elementType, Path relativePath, PathItemMatchers exclusions, boolean mutableFileContents) {
        this(contentRoot, elementType, relativePath, exclusions, mutableFileContents, acceptAll, Optional.empty());
    }

    public ContentWalker(RootLocation contentRoot, ElementType elementType, Path relativePath, PathItemMatchers exclusions, boolean mutableFileContents, Predicate<Path> archiveContentFilter) {
        this(contentRoot, elementType, relativePath, exclusions, mutableFileContents, archiveContentFilter, Optional.empty());
    }

    public void walk(Consumer<Path> absolutePathConsumer) {
        // Path.resolve returns an absolute argument unchanged, so an absolute relativePath would
        // replace the root path entirely.
        Path fullPath = contentRoot.getPath().resolve(relativePath);
        // Running the walk through Exceptions.callUnchecked is what lets walk declare no checked
        // IOException.
        Exceptions.callUnchecked(() -> Files.walkFileTree(fullPath, new ContentFileVisitor(exclusions, archiveContentFilter, skipSubtreeAfterInclude, absolutePathConsumer)));
    }

    public List<Path> collect() {
        var result = new ArrayList<Path>();
        // Paths arrive in visit order, so each directory comes before the entries found under it.
        walk(result::add);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Exclusions, the archive filter and the skip matcher are ignored, so walkers that differ
        // only in those are equal and collide in sets and maps.
        if (o == null || getClass() != o.getClass()) return false;
        ContentWalker that = (ContentWalker) o;
        return mutableContents == that.mutableContents && Objects.equals(relativePath, that.relativePath) && Objects.equals(elementType, that.elementType) && Objects.equals(contentRoot, that.contentRoot);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentRoot, elementType, relativePath, mutableContents);
    }

    /**
     * Returns the same value as the exclusions() accessor.
     */
    public PathItemMatchers getExclusions() {
        return exclusions;
    }

    /**
     * Reports every included directory and accepted file to the consumer.
     */
    static class ContentFileVisitor implements FileVisitor<Path> {
        private final PathItemMatchers exclusions;
        private final Predicate<Path> archiveContentFilter;
        private final Optional<DirectoryMatcher> skipSubtreeAfterInclude;
        private final Consumer<Path> fileConsumer;

        ContentFileVisitor(
            PathItemMatchers exclusionsMatcher,
            Predicate<Path> archiveContentFilter,
            Optional<DirectoryMatcher> skipSubtreeAfterInclude,
            Consumer<Path> fileConsumer
        ) {
            this.exclusions = exclusionsMatcher;
            this.archiveContentFilter = archiveContentFilter;
            this.skipSubtreeAfterInclude = skipSubtreeAfterInclude;
            this.fileConsumer = fileConsumer;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path absoluteDir, BasicFileAttributes attrs) {
            // An excluded directory is neither reported nor entered, and this applies to the
            // walk's starting directory as well.
            if (!isIncluded(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            // Reported before the skip check, so a directory matched by skipSubtreeAfterInclude
            // still reaches the consumer while its entries do not.
            fileConsumer.accept(absoluteDir);
            if (shouldSkipSubtree(absoluteDir)) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path absoluteFile, BasicFileAttributes attrs) {
            // A file must pass both the exclusion filter and the archive filter; directories are
            // never tested by the archive filter.
            if (isAccepted(absoluteFile) && archiveContentFilter.test(absoluteFile)) {
                fileConsumer.accept(absoluteFile);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path absoluteFile, IOException e) {
            // Throwing here aborts the whole walk at the first entry that cannot be read, instead
            // of skipping it.
            throw Exceptions.unchecked(e);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path absoluteDir, @Nullable IOException e) {
            // A non-null error means iterating this directory failed; it is rethrown the same way
            // as a file failure.
            if (e != null) {
                throw Exceptions.unchecked(e);
            }
            return FileVisitResult.CONTINUE;
        }

        private boolean isIncluded(Path absoluteDir) {
            // With no directory filter configured, every directory is included.
            return exclusions.directoryFilter().map(dirFilter -> !dirFilter.matchesPath(absoluteDir)).orElse(true);
        }

        private boolean shouldSkipSubtree(Path absoluteDir) {
            // With no skip matcher, no subtree is cut short.
            return skipSubtreeAfterInclude.map(skipFilter -> skipFilter.matchesPath(absoluteDir)).orElse(false);
        }

        private boolean isAccepted(Path absolutePath) {
            return exclusions.fileFilter().map(fileFilter -> !fileFilter.matchesPath(absolutePath)).orElse(true);
        }
    }
}
