/*
 * Matchers that decide on a path by its last name element, plus file and directory variants that
 * can be OR-ed together or joined with a path predicate. Name rules come from
 * PathItemMatcherBuilder, which implements both spec interfaces. FileMatcher.of and
 * DirectoryMatcher.of let a consumer fill a builder and keep only its file or directory group.
 * PathItemMatchers pairs an optional directory matcher with an optional file matcher and is what
 * exclusion specs build into.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

@FunctionalInterface
public interface PathItemMatcher {

    /**
     * Only the last name element is tested, so "a/b/target" and "target" match alike.
     */
    default boolean matchesPath(Path pathItem) {
        return test(pathItem.getFileName().toString());
    }

    boolean test(String pathItem);

    /**
     * Runs the consumer against a new builder and returns its built pair.
     */
    static PathItemMatchers build(Consumer<PathItemMatcherBuilder> spec) {
        return builder().configure(spec).build();
    }

    static PathItemMatcherBuilder builder() {
        return PathItemMatcherBuilder.create();
    }

    interface FileMatcherSpec {
        FileMatcherSpec addFileNames(String... fileNames);

        FileMatcherSpec addFileNameSuffixes(String... fileNameSuffixes);

        FileMatcherSpec addFileNamePrefixes(String... fileNamePrefixes);

        FileMatcherSpec addFileMatcher(FileMatcher fileMatcher);
    }

    interface DirectoryMatcherSpec {
        DirectoryMatcherSpec addDirectoryNames(String... dirNames);

        DirectoryMatcherSpec addDirectoryNamePrefixes(String... dirNamePrefixes);

        DirectoryMatcherSpec addDirectoryNameSuffixes(String... dirNameSuffixes);

        DirectoryMatcherSpec addDirectoryMatcher(DirectoryMatcher directoryMatcher);
    }

    interface FileMatcher extends PathItemMatcher {
        /**
         * Both methods are overridden so that a side with its own matchesPath, such as one made by
         * of(), keeps that behaviour inside the combination.
         */
        default FileMatcher or(FileMatcher other) {
            return new FileMatcher() {
                @Override
                public boolean matchesPath(Path pathItem) {
                    return FileMatcher.this.matchesPath(pathItem) || other.matchesPath(pathItem);
                }

                @Override
                public boolean test(String pathItem) {
                    return FileMatcher.this.test(pathItem) || other.test(pathItem);
                }
            };
        }

        /**
         * Matches when the path predicate passes and the spec's file rules match the file name; a
         * spec with no file rules never matches. test always answers false, so this matcher takes
         * part only through matchesPath.
         */
        static FileMatcher of(Predicate<Path> filter, Consumer<FileMatcherSpec> spec) {
            PathItemMatcherBuilder builder = PathItemMatcherBuilder.create();
            spec.accept(builder);
            var fileFilter = builder.fileFilter();
            return new FileMatcher() {
                @Override
                public boolean matchesPath(Path pathItem) {
                    return filter.test(pathItem) && fileFilter.map(m -> m.matchesPath(pathItem)).orElse(false);
                }

                @Override
                public boolean test(String pathItem) {
                    return false;
                }
            };
        }
    }

    interface DirectoryMatcher extends PathItemMatcher {
        default DirectoryMatcher or(DirectoryMatcher other) {
            return new DirectoryMatcher() {
                @Override
                public boolean matchesPath(Path pathItem) {
                    return DirectoryMatcher.this.matchesPath(pathItem) || other.matchesPath(pathItem);
                }

                @Override
                public boolean test(String pathItem) {
                    return DirectoryMatcher.this.test(pathItem) || other.test(pathItem);
                }
            };
        }

        /**
         * Same as FileMatcher.of, using the spec's directory rules.
         */
        static DirectoryMatcher of(Predicate<Path> filter, Consumer<DirectoryMatcherSpec> spec) {
            PathItemMatcherBuilder builder = PathItemMatcherBuilder.create();
            spec.accept(builder);
            var directoryFilter = builder.directoryFilter();
            return new DirectoryMatcher() {
                @Override
                public boolean matchesPath(Path pathItem) {
                    return filter.test(pathItem) && directoryFilter.map(m -> m.matchesPath(pathItem)).orElse(false);
                }

                @Override
                public boolean test(String pathItem) {
                    return false;
                }
            };
        }
    }

    record PathItemMatchers(Optional<DirectoryMatcher> directoryFilter, Optional<FileMatcher> fileFilter) {

        /**
         * Combines slot by slot: both present gives this.or(other), one present keeps that one,
         * neither stays empty. Example: this holds only file matcher F and other only directory
         * matcher D, giving (D, F).
         */
        public PathItemMatchers merge(PathItemMatchers other) {
            var newDirectoryFilter = directoryFilter
                .flatMap(a -> other.directoryFilter.map(a::or))
                .or(other::directoryFilter)
                .or(this::directoryFilter);
            var newFileFilter = fileFilter
                .flatMap(a -> other.fileFilter.map(a::or))
                .or(other::fileFilter)
                .or(this::fileFilter);
            return new PathItemMatchers(newDirectoryFilter, newFileFilter);
        }

        public static PathItemMatchers empty() {
            return new PathItemMatchers(Optional.empty(), Optional.empty());
        }

    }

}
