/*
 * Reads a cache manifest from a file or a JSON string into a JsonNode, dispatches on its integer
 * version field and returns a CacheManifest. A version 1 tree is bound to ManifestV1 and migrated,
 * with each legacy path classified by the ContentMatcher. A version 2 tree is bound directly and
 * copied without UnknownElementType keys only when it holds any. Warnings about dropped content go
 * to the optional logger and are discarded when it is null. Read, bind and version failures all
 * leave as UncheckedIOException with one shared message.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentMatcher;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.ContentElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType.SpecificElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.ToolRootType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType.WorkspaceRootType;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.manifest.CacheManifest.ContentGroup;
import com.torronix.develocity.artifactcache.obfuscated.restore.JsonSupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Parses all persisted cache manifest versions and materializes them as {@link CacheManifest}.
 */
public final class ManifestParser {

    /**
     * The shared instance has no logger, so warnings about dropped entries made through it are
     * discarded.
     */
    private static final ManifestParser INSTANCE = new ManifestParser(null);

    private final ContentMatcher contentMatcher;
    @Nullable
    private final ConsoleLogger logger;

    public ManifestParser(@Nullable ConsoleLogger logger) {
        // Each parser builds its own default matcher; only the version 1 migration uses it.
        this.contentMatcher = ContentMatcher.createDefault();
        this.logger = logger;
    }

    public static ManifestParser getInstance() {
        return INSTANCE;
    }

    public CacheManifest parse(Path manifestFile) {
        // The supplier delays reading until parseNode runs, so a failure while loading is thrown
        // inside its try block and wrapped the same way as a parse failure.
        return parseNode(() -> JsonSupport.fromJsonFile(manifestFile, JsonNode.class));
    }

    public CacheManifest parse(String manifestJson) {
        return parseNode(() -> JsonSupport.fromJson(manifestJson, JsonNode.class));
    }

    private CacheManifest parseNode(Supplier<JsonNode> nodeSource) {
        try {
            JsonNode rootNode = nodeSource.get();
            JsonNode versionNode = rootNode.get("version");
            // A version field that is missing, non-numeric or outside the int range is rejected
            // here; the JsonParseException is caught below and rewrapped.
            if (versionNode == null || !versionNode.canConvertToInt()) {
                throw new JsonParseException("Manifest version is missing");
            }

            int version = versionNode.intValue();
            return switch (version) {
                // Version 1 is migrated, version 2 is bound as is, and any other number such as 3
                // is reported as unsupported.
                case 1 -> migrateV1(JsonSupport.getMapper().treeToValue(rootNode, ManifestV1.class));
                case 2 -> parseV2(rootNode);
                default -> throw new JsonParseException("Unsupported image version: " + version);
            };
        } catch (UncheckedIOException e) {
            // If the supplier or binding throws UncheckedIOException, only its cause is kept, so
            // every failure carries the same message.
            throw new UncheckedIOException("Failed to parse image file", e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to parse image file", e);
        }
    }

    private CacheManifest parseV2(JsonNode rootNode) throws IOException {
        CacheManifest manifest = JsonSupport.getMapper().treeToValue(rootNode, CacheManifest.class);
        // A manifest with no unknown element types is returned as bound, with no copy made.
        if (containsUnknownElement(manifest)) {
            return withoutUnknownElements(manifest);
        }
        return manifest;
    }

    /**
     * Scans the element keys of both the static roots and every dynamic root and returns at the
     * first UnknownElementType. It returns false when neither holds one, including when both maps
     * are empty.
     */
    private static boolean containsUnknownElement(CacheManifest manifest) {
        for (Map<ElementType.ContentElementType, ?> group : manifest.cacheEntries().values()) {
            for (ElementType.ContentElementType elementType : group.keySet()) {
                if (elementType instanceof ElementType.UnknownElementType) {
                    return true;
                }
            }
        }
        for (List<CacheManifest.DynamicRoot> roots : manifest.dynamicContentRoots().values()) {
            for (CacheManifest.DynamicRoot dynamicRoot : roots) {
                for (ElementType.SpecificElementType elementType : dynamicRoot.cacheEntries().keySet()) {
                    if (elementType instanceof ElementType.UnknownElementType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds both entry maps without UnknownElementType keys and keeps the version, metadata and
     * hash. A static root stays even when all of its types are dropped. A dynamic root left with
     * no types is removed, and a workspace root type left with no dynamic roots is left out. For
     * example, a workspace root whose single dynamic root held only unknown types disappears
     * completely.
     */
    private CacheManifest withoutUnknownElements(CacheManifest manifest) {
        EnumMap<ToolRootType, Map<ContentElementType, ContentGroup>> cacheEntries = new EnumMap<>(ToolRootType.class);
        manifest.cacheEntries().forEach((ToolRootType root, Map<ContentElementType, ContentGroup> group) -> {
            // Uses the same map factory as the version 1 migration for each rebuilt group.
            Map<ContentElementType, ContentGroup> sanitized = CacheManifest.createContentTypeMap();
            group.forEach((ContentElementType elementType, ContentGroup contentGroup) -> {
                if (elementType instanceof ElementType.UnknownElementType) {
                    // Logs one warning per dropped type; the message names the root but not the
                    // type.
                    logWarning("Ignoring unknown content element type for root %s while parsing image v2".formatted(root.name()));
                } else {
                    sanitized.put(elementType, contentGroup);
                }
            });
            cacheEntries.put(root, sanitized);
        });

        EnumMap<WorkspaceRootType, List<CacheManifest.DynamicRoot>> dynamicContentRoots = new EnumMap<>(WorkspaceRootType.class);
        manifest.dynamicContentRoots().forEach((WorkspaceRootType root, List<CacheManifest.DynamicRoot> roots) -> {
            List<CacheManifest.DynamicRoot> sanitizedRoots = new ArrayList<>();
            for (CacheManifest.DynamicRoot dynamicRoot : roots) {
                Map<SpecificElementType, ContentGroup> sanitized = CacheManifest.createContentTypeMap();
                dynamicRoot.cacheEntries().forEach((SpecificElementType elementType, ContentGroup contentGroup) -> {
                    if (elementType instanceof ElementType.UnknownElementType) {
                        logWarning("Ignoring unknown content element type for dynamic root %s (root: %s) while parsing image v2".formatted(
                            root.name(),
                            dynamicRoot.root()
                        ));
                    } else {
                        sanitized.put(elementType, contentGroup);
                    }
                });
                // A dynamic root with no known types left is dropped instead of being kept empty.
                if (!sanitized.isEmpty()) {
                    sanitizedRoots.add(new CacheManifest.DynamicRoot(dynamicRoot.root(), sanitized));
                }
            }
            // A workspace root type is added only if at least one of its dynamic roots survived.
            if (!sanitizedRoots.isEmpty()) {
                dynamicContentRoots.put(root, sanitizedRoots);
            }
        });

        return new CacheManifest(
            manifest.version(),
            manifest.metadata(),
            cacheEntries,
            dynamicContentRoots,
            manifest.hash()
        );
    }

    /**
     * The element type of each v1 entry comes from its path via contentMatcher. Entries whose path
     * matches no type are dropped with a warning. Entries of one type are gathered, in first-seen
     * order, into a single group. For example, entries matching types A, B, A on one root give two
     * groups: A with two entries and B with one.
     */
    private CacheManifest migrateV1(ManifestV1 manifest) {
        EnumMap<ToolRootType, Map<ContentElementType, ContentGroup>> migratedEntries = new EnumMap<>(ToolRootType.class);
        manifest.cacheEntries().forEach((ToolRootType root, List<ManifestV1.LegacyCacheEntry> legacyEntries) -> {
            Map<ContentElementType, List<CacheManifest.CacheEntry>> entriesByType = new LinkedHashMap<>();
            legacyEntries.forEach((ManifestV1.LegacyCacheEntry legacyEntry) -> {
                // Classification relies on both the root and the legacy path, so the same path can
                // map to different types under different roots.
                Optional<ContentElementType> elementType = contentMatcher.findElementType(root, legacyEntry.path());
                if (elementType.isEmpty()) {
                    logWarning("Ignoring unknown content element type for root %s while migrating image v1 (path: %s)".formatted(
                        root.name(),
                        legacyEntry.path()
                    ));
                    // Returning from the lambda skips only this legacy entry and moves on to the
                    // next one.
                    return;
                }
                entriesByType.computeIfAbsent(elementType.get(), ignored -> new ArrayList<>())
                    .add(new CacheManifest.CacheEntry(legacyEntry.key(), legacyEntry.path()));
            });

            // A root whose entries all failed to match still gets an entry holding an empty group
            // map.
            Map<ContentElementType, ContentGroup> contentGroups = CacheManifest.createContentTypeMap();
            // Every migrated group gets the same metadata: the v1 inception date, followed by the
            // fixed values -1, -1 and 1 in the remaining fields.
            entriesByType.forEach((ContentElementType elementType, List<CacheManifest.CacheEntry> entries) ->
                contentGroups.put(elementType, new ContentGroup(
                    new CacheManifest.ContentEntryMetadata(
                        manifest.metadata().inceptionDate(),
                        -1L,
                        -1L,
                        1
                    ),
                    entries
                ))
            );
            // Roots are taken one by one from the v1 map, so each migrated root keeps its own set
            // of groups.
            migratedEntries.put(root, contentGroups);
        });

        // The result is stamped version 2. It has no dynamic content roots because v1 has none.
        // The header reuses the v1 dates and generation and sets its optional field to 1. The hash
        // is carried over unchanged.
        return new CacheManifest(
            2,
            new CacheManifest.ManifestHeader(
                manifest.metadata().inceptionDate(),
                manifest.metadata().creationDate(),
                manifest.metadata().generation(),
                Optional.of(1)
            ),
            migratedEntries,
            new EnumMap<>(WorkspaceRootType.class),
            manifest.hash()
        );
    }

    private void logWarning(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }
}
