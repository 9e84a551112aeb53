/*
 * Groups the content walkers that together describe the roots to scan.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.List;

public record ContentRootList(
    List<ContentWalker> roots
) {
}
