/*
 * Calls provide() on each wrapped provider in list order and joins all their roots into one
 * ContentRootList. Duplicates are kept. The list from Stream.toList is unmodifiable, and no
 * providers gives an empty list.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;
import java.util.Collection;
import java.util.List;

public record CompositeContentProvider(List<ContentProvider> providers) implements ContentProvider {
    @Override
    public ContentRootList provide() {
        var compositeContent = providers().stream()
            .map(ContentProvider::provide)
            .map(ContentRootList::roots)
            .flatMap(Collection::stream)
            .toList();
        return new ContentRootList(compositeContent);
    }

}
