/*
 * A callback that decides whether a path is accepted for an element type, given both its full path
 * and its relative path.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import java.nio.file.Path;

public interface PathAcceptanceFilter {
    boolean accept(ElementType type, Path fullPath, Path relativePath);
}
