package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.async.Futures;
import com.torronix.develocity.artifactcache.obfuscated.exception.ThrowingRunnable;
import com.torronix.obfuscation.KeepName;

@KeepName
public class ArtifactCacheException extends RuntimeException {

    public ArtifactCacheException(String message) {
        super(message);
    }

    /**
     * Only wrap builds instances from a cause, so an existing ArtifactCacheException is never
     * wrapped twice.
     */
    private ArtifactCacheException(Throwable cause) {
        super(cause);
    }

    /**
     * After Futures.unwrap, an ArtifactCacheException or any subclass is returned unchanged and
     * keeps its type. Anything else becomes the cause of a new one.
     */
    public static ArtifactCacheException wrap(Throwable cause) {
        Throwable unwrapped = Futures.unwrap(cause);
        if (unwrapped instanceof ArtifactCacheException e) {
            return e;
        } else {
            return new ArtifactCacheException(unwrapped);
        }
    }

    /**
     * Run the computation and wrap any exception into an {@link ArtifactCacheException}.
     * Ensures that the top level exception is always an {@link ArtifactCacheException}.
     */
    public static void runUnchecked(ThrowingRunnable fn) {
        // Only Exception is caught, so Errors propagate unwrapped.
        try {
            fn.run();
        } catch (Exception e) {
            throw wrap(e);
        }
    }
}
