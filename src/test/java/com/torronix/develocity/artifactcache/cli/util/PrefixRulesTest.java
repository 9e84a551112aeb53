/*
 * Checks that PrefixRules picks the longest key that is a real prefix of the path.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PrefixRulesTest {

    @Test
    void aShorterPrefixMatchesPastALongerSiblingThatSortsBeforeThePath() {
        PrefixRules<String> rules = new PrefixRules<>(Map.of("caches/", "caches", "caches/b-x/", "b-x"));

        // caches/b-x/ sorts just before caches/c/file but is not its prefix, so the lookup must
        // fall back to caches/.
        assertEquals(Optional.of("caches"), rules.lookup("caches/c/file"));
        assertEquals(Optional.of("b-x"), rules.lookup("caches/b-x/file"));
    }
}
