/*
 * A single-method source of content roots, implemented by collectors and by the composite
 * provider.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.ContentRootList;

public interface ContentProvider {
    ContentRootList provide();
}
