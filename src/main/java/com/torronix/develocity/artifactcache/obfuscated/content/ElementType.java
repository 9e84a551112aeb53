/*
 * Defines a sealed hierarchy of element types. Each type gives a label and a path prefix, and the
 * interface supplies defaults for kind, nesting and children. Content and specific types form two
 * sealed sub-interfaces. The unknown type implements both, so it can stand in wherever either is
 * expected. The manifest image type sits apart from both and reports an image kind.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Comparator;
import java.util.Set;

/**
 * This is a closed set of element types. UnknownElementType is both a content type and a specific
 * type.
 */
public sealed interface ElementType permits
    ElementType.ContentElementType,
    ElementType.SpecificElementType,
    ElementType.ManifestImageType {

    /**
     * Orders by the label string only.
     */
    Comparator<ElementType> BY_LABEL = Comparator.comparing(ElementType::label);

    String label();

    String pathPrefix();

    /**
     * Defaults to ARTIFACT_CACHE_ENTRY. ManifestImageType overrides it with IMAGE_ENTRY.
     */
    default ElementKind kind() {
        return ElementKind.ARTIFACT_CACHE_ENTRY;
    }

    /**
     * Every type shown keeps this default of false, together with the empty children set below.
     */
    default boolean isNested() {
        return false;
    }

    default Set<ElementType> children() {
        // Set.of() is immutable, so callers cannot add children to this default result.
        return Set.of();
    }

    static Comparator<ElementType> comparator() {
        return BY_LABEL;
    }

    sealed interface ContentElementType extends ElementType permits
        GradleContentType,
        MavenContentType,
        NpmContentType,
        PipContentType,
        SonarContentType,
        UnknownElementType {
    }

    sealed interface SpecificElementType extends ElementType permits
        ProjectContentType,
        UnknownElementType {
    }

    /**
     * There is one shared instance, and the private constructor prevents others. Its empty path
     * prefix makes any startsWith prefix check match.
     */
    final class UnknownElementType implements SpecificElementType, ContentElementType {
        /**
         * Created when the class initializes, so getInstance always returns this same object.
         */
        private static final UnknownElementType INSTANCE = new UnknownElementType();

        private UnknownElementType() {
        }

        /**
         * The return type is ElementType, so a caller that needs ContentElementType or
         * SpecificElementType has to cast.
         */
        public static ElementType getInstance() {
            return INSTANCE;
        }

        @Override
        public String label() {
            return "UNKNOWN";
        }

        @Override
        public String pathPrefix() {
            return "";
        }
    }

    /**
     * This record has no components, so every instance equals INSTANCE.
     */
    record ManifestImageType() implements ElementType {

        private static final ManifestImageType INSTANCE = new ManifestImageType();

        public static ManifestImageType getInstance() {
            return INSTANCE;
        }

        @Override
        public String label() {
            return "manifest-image";
        }

        @Override
        public String pathPrefix() {
            // Empty like the unknown type's prefix, so a startsWith check against it matches every
            // path.
            return "";
        }

        @Override
        public ElementKind kind() {
            return ElementKind.IMAGE_ENTRY;
        }
    }
}
