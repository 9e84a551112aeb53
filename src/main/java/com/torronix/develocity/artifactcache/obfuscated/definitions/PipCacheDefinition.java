package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.PipContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.RootLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.pip.PipCacheFilter;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PipCacheDefinition extends AbstractContentCollector {
    private final RootLocation root;
    private final Optional<PipCacheFilter> cacheFilter;

    public PipCacheDefinition(Path pipCacheHome, ConsoleLogger consoleLogger) {
        super(RootType.ToolRootType.PIP_CACHE.getToolName(), consoleLogger);
        this.root = RootLocation.ofPipCache(pipCacheHome);
        this.cacheFilter = PipCacheFilter.of(pipCacheHome, consoleLogger);
    }

    @Override
    Map<RootLocation, List<ContentDefinition>> collectDefinitions() {
        ContentDefinition httpV2DirDefinition =
            definition(PipContentType.PIP_HTTP_V2, "http-v2/**");

        ContentDefinition httpDirDefinition =
            definition(PipContentType.PIP_HTTP, "http/**");

        ContentDefinition wheelsDirDefinition =
            definition(PipContentType.PIP_WHEELS, "wheels/**");

        return Map.of(
            this.root,
            List.of(httpV2DirDefinition, httpDirDefinition, wheelsDirDefinition)
        );
    }

    /**
     * Attaches the shared filter in one place; when there is no filter, the plain definition is
     * returned.
     */
    private ContentDefinition definition(PipContentType elementType, String subpath) {
        ContentDefinition pipDirDefinition = ContentDefinition.of(elementType, subpath);
        return cacheFilter
            .map(filter -> pipDirDefinition.withAcceptanceFilter((type, path, relative) -> filter.matches(path.toAbsolutePath())))
            .orElse(pipDirDefinition);
    }
}
