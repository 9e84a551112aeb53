/*
 * Maps a path inside a tool root to the content element type it belongs to. A finder is built up
 * front for each requested root type and kept in an EnumMap. A lookup picks the finder by root
 * type and matches the separator-normalized path against the element types' path prefixes. Roots
 * with one element type use a direct prefix test; the others delegate to PrefixRules keyed by
 * prefix.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import com.torronix.develocity.artifactcache.cli.util.PrefixRules;
import com.torronix.develocity.artifactcache.obfuscated.restore.PathSeparators;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ContentMatcher {

    private final Map<RootType.ToolRootType, ElementTypeFinder> matchersByRoot;

    private ContentMatcher(Map<RootType.ToolRootType, ElementTypeFinder> contentElementTypeMatchers) {
        this.matchersByRoot = contentElementTypeMatchers;
    }

    public static ContentMatcher createDefault() {
        // Covers every tool root type; workspace root types cannot appear because the map is keyed
        // by ToolRootType.
        return forRootTypes(List.of(RootType.ToolRootType.values()));
    }

    public static ContentMatcher forRootTypes(List<RootType.ToolRootType> rootTypes) {
        Map<RootType.ToolRootType, ElementTypeFinder> contentElementTypeMatchers = new EnumMap<>(RootType.ToolRootType.class);

        for (RootType.ToolRootType rootType : rootTypes) {
            Set<? extends ElementType> rootElementTypes = rootType.getContentElementTypes();
            // With a single type, a plain startsWith test is enough and no rule table is built.
            if (rootElementTypes.size() == 1) {
                // The casts require every element type of a tool root to be a ContentElementType;
                // any other kind fails here with ClassCastException.
                ElementType.ContentElementType elementType = (ElementType.ContentElementType) rootElementTypes.iterator().next();
                contentElementTypeMatchers.put(rootType, new PrefixElementFinder(elementType));
            } else {
                Map<String, ElementType.ContentElementType> elementTypesByPrefix = rootElementTypes.stream()
                    .map(el -> (ElementType.ContentElementType) el)
                    .collect(Collectors.toMap(ElementType::pathPrefix, Function.identity()));
                PrefixRules prefixMatcher = new PrefixRules(elementTypesByPrefix);

                contentElementTypeMatchers.put(rootType, path -> prefixMatcher.lookup(path));
            }
        }

        return new ContentMatcher(contentElementTypeMatchers);
    }

    public Optional<ElementType.ContentElementType> findElementType(RootType.ToolRootType contentRootType, String contentPath) {
        ElementTypeFinder elementTypeFinder = matchersByRoot.get(contentRootType);
        // Root types left out of forRootTypes yield an empty result rather than an error.
        if (elementTypeFinder != null) {
            // The path is converted by PathSeparators before matching, so prefixes are compared
            // against the converted form.
            return elementTypeFinder.findContentElementType(PathSeparators.toUnixSeparators(contentPath));
        }
        return Optional.empty();
    }

    @FunctionalInterface
    private interface ElementTypeFinder {
        Optional<ElementType.ContentElementType> findContentElementType(String path);
    }

    private record PrefixElementFinder(ElementType.ContentElementType elementType) implements ElementTypeFinder {
        @Override
        public Optional<ElementType.ContentElementType> findContentElementType(String path) {
            // No separator boundary is required, so the prefix "lib" also matches "library/x", and
            // a path equal to the prefix matches too.
            if (path.startsWith(elementType.pathPrefix())) {
                return Optional.of(elementType);
            }
            return Optional.empty();
        }
    }
}
