/*
 * Singleton token that is never cancelled and drops out when combined with or.
 */
package com.torronix.develocity.artifactcache.obfuscated.cancellation;

final class NeverCancelledToken implements CancellationToken {
    static final CancellationToken NONE = new NeverCancelledToken();

    private NeverCancelledToken() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public CancellationToken or(CancellationToken cancellationToken) {
        // No wrapper needed: the other token alone decides.
        return cancellationToken;
    }
}
