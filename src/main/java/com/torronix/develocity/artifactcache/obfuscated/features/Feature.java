/*
 * Enumerates capabilities: observability, test selection and distribution, build caches.
 */
package com.torronix.develocity.artifactcache.obfuscated.features;

public enum Feature
{

    OBSERVABILITY,

    PREDICTIVE_TEST_SELECTION,

    TEST_DISTRIBUTION,

    LOCAL_BUILD_CACHE,

    REMOTE_BUILD_CACHE,

}
