/*
 * Subtype of ArtifactCacheException, built only from a message, with no added fields or behavior.
 */
package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.obfuscation.KeepName;

@KeepName
public class TerminalArtifactCacheException extends ArtifactCacheException {
    public TerminalArtifactCacheException(String message) {
        super(message);
    }
}
