/*
 * Walks a content root and turns each path that matches a definition's glob pattern into a
 * ContentWalker, added to the list returned by the content list's roots(). Two matchers steer the
 * walk. elementMatcher picks the elements. ancestorMatcher, built by expandGlob from the pattern's
 * directory part, lets the walk enter only directories that can still lead to an element, and
 * every other subtree is skipped. A pattern ending in "/" makes directories the elements and files
 * are ignored; with matchParentDirectory, a matching file adds its directory and the two counters
 * fold rejected files into the count returned by skipped().
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalker;
import com.torronix.develocity.artifactcache.obfuscated.content.PathMatchers;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.DirectoryMatcher;
import com.torronix.develocity.artifactcache.obfuscated.definitions.PathItemMatcher.PathItemMatchers;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class GlobArtifactFileVisitor implements FileVisitor<Path> {

    private final PathMatcher elementMatcher;
    /**
     * Matches only directories on the way to an element, so the walk can prune everything else;
     * see expandGlob.
     */
    private final PathMatcher ancestorMatcher;

    /**
     * Handed to every ContentWalker; these exclusions do not prune the walk itself.
     */
    private final PathItemMatchers exclusions;
    private final boolean directoryOnly;

    private final ContentDefinition definition;
    private final List<ContentWalker> elements;
    private final RootLocation contentRoot;
    private final Optional<DirectoryMatcher> excludedFilter;
    /**
     * skippedCount counts rejected elements; visitedCount keeps its value from when the current
     * directory was entered, as a baseline for the counter logic below.
     */
    private int skippedCount = 0;
    private int visitedCount = 0;

    GlobArtifactFileVisitor(ContentDefinition definition, ContentRootList artifactCacheContent, RootLocation contentRoot, PathItemMatchers globalExclusion) {
        this.definition = definition;
        this.contentRoot = contentRoot;
        this.elements = artifactCacheContent.roots();
        String pattern = definition.globPattern();
        // A trailing slash means only directories can be elements. The slash is dropped for
        // elementMatcher because relativized paths never end in one.
        this.directoryOnly = pattern.endsWith("/");
        this.elementMatcher = PathMatchers.glob(directoryOnly ? pattern.substring(0, pattern.length() - 1) : pattern);
        this.ancestorMatcher = PathMatchers.glob(expandGlob(pattern));
        this.excludedFilter = definition.excludeSubtreeMatcher();
        // The definition's own exclusions, when present, are built and OR-ed with the global ones;
        // otherwise the global ones are used unchanged.
        this.exclusions = definition
            .exclusionsSpec()
            .map(PathItemMatcher::build)
            .map(globalExclusion::merge)
            .orElse(globalExclusion);
    }

    static String expandGlob(String glob) {
        String parentGlob = glob.endsWith("/")
            ? glob.substring(0, glob.length() - 1)
            : parentGlob(glob);
        // Only the directory part is checked, so braces in the last segment pass.
        Preconditions.checkState(
            !parentGlob.contains("{"),
            () -> "Glob patterns with curly braces are not supported, as they prevent subtree skipping: %s".formatted(parentGlob)
        );
        String[] parts = parentGlob.split("/");
        List<String> expandedParts = new ArrayList<>();
        expandedParts.add(parts[0]);
        if (parts.length == 1) {
            return expandedParts.getFirst();
        }
        String previousPart = parts[0];
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            String expandedPart = previousPart + "/" + part;
            previousPart = expandedPart;
            expandedParts.add(expandedPart);
            if (part.equals("**")) {
                break;
            }
        }
        return expandedParts.stream().collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Drops the last segment unless there is no slash or the pattern ends in "**"; then the whole
     * pattern is kept, so expandGlob still sees the "**" part.
     */
    private static String parentGlob(String glob) {
        int idx = glob.lastIndexOf('/');
        if (idx == -1) {
            return glob;
        }
        if (glob.endsWith("**")) {
            return glob;
        }
        return glob.substring(0, idx);
    }

    /**
     * Accepts an element Path, which is to be included, excluded, or walked into.
     *
     * @param fullPath     The full path to the candidate element
     * @param relativePath The path to the candidate element, relative to the content root
     * @return true if the candidate element was accepted as a cache element, and false if it was rejected
     */
    private boolean acceptElement(Path fullPath, Path relativePath) {
        // With matchParentDirectory the element is the matched file's directory, while the
        // acceptance filter still receives the matched path itself.
        final Path candidatePath = (definition.matchParentDirectory() ? relativePath.getParent() : relativePath);
        Optional<Boolean> accepted = definition
            .acceptanceFilter()
            .map(c -> c.accept(definition.elementType(), fullPath, relativePath));
        // No acceptance filter means every match is accepted.
        if (accepted.orElse(true)) {
            Path candidatePathAbsolute = contentRoot.getPath().resolve(candidatePath);
            Predicate<Path> filter = definition.archiveContentFilter().createFilter(candidatePathAbsolute);
            elements.add(new ContentWalker(contentRoot, definition.elementType(), candidatePath, exclusions, definition.hasMutableContent(), filter, definition.skipSubtreeAfterInclude()));
            return true;
        } else {
            skippedCount++;
            return false;
        }
    }

    /**
     * Order matters: an excluded subtree wins over everything, a directory-only element match is
     * tried next, and only then is the directory kept open as an ancestor or as the content root,
     * whose relative path is empty. A directory element rejected by the acceptance filter falls
     * through to the ancestor check.
     */
    public FileVisitResult checkDirectory(Path file, BasicFileAttributes attrs) {
        if (excludedFilter.map(f -> f.matchesPath(file)).orElse(false)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        Path relative = contentRoot.getPath().relativize(file);
        if (directoryOnly && elementMatcher.matches(relative) && acceptElement(file, relative)) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        if (ancestorMatcher.matches(relative) || relative.toString().isEmpty() /* is contentRoot */) {
            visitedCount = skippedCount;
            return FileVisitResult.CONTINUE;
        } else {
            return FileVisitResult.SKIP_SUBTREE;
        }
    }

    public FileVisitResult checkFile(Path file, BasicFileAttributes attrs) {
        // Directory-only patterns never take files as elements.
        if (directoryOnly) {
            return FileVisitResult.CONTINUE;
        }
        Path relative = contentRoot.getPath().relativize(file);
        // The first accepted file already added its directory, so the siblings are skipped to
        // avoid adding it again, and rejections counted in this directory are dropped by resetting
        // to the baseline.
        if (elementMatcher.matches(relative) && acceptElement(file, relative) && definition.matchParentDirectory()) {
            skippedCount = visitedCount;
            return FileVisitResult.SKIP_SIBLINGS;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * A failure to read any entry aborts the whole walk with an unchecked exception naming the
     * path.
     */
    public FileVisitResult failVisit(Path file, IOException e) {
        throw new UncheckedIOException("Failed to visit " + file, e);
    }

    public FileVisitResult finishDirectory(Path dir, @Nullable IOException exc) {
        // Folds the rejections in a finished directory into one: with baseline 0 and two rejected
        // files, skippedCount is 2 and both counters become 1. After SKIP_SIBLINGS the counters
        // are already equal, so nothing changes.
        if (definition.matchParentDirectory() && visitedCount != skippedCount) {
            visitedCount = skippedCount = visitedCount + 1;
        }
        return FileVisitResult.CONTINUE;
    }

    int skipped() {
        return skippedCount;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc) throws IOException {
        return finishDirectory(dir, exc);
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        return failVisit(file, exc);
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        return checkFile(file, attrs);
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return checkDirectory(dir, attrs);
    }
}
