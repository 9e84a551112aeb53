/*
 * Combines several tokens into one that counts as cancelled once any wrapped token is.
 */
package com.torronix.develocity.artifactcache.obfuscated.cancellation;

final class CompositeCancellationToken implements CancellationToken {
    private final Iterable<? extends CancellationToken> tokens;

    CompositeCancellationToken(Iterable<? extends CancellationToken> tokens) {
        this.tokens = tokens;
    }

    @Override
    public boolean isCancelled() {
        // Re-checked on every call and stops at the first cancelled token; an empty iterable means
        // never cancelled.
        for (CancellationToken token : tokens) {
            if (token.isCancelled()) {
                return true;
            }
        }
        return false;
    }
}
