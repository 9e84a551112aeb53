/*
 * Distinguishes continuous integration builds from local developer builds.
 */
package com.torronix.develocity.artifactcache.obfuscated.features;

public enum Environment
{

    CI,

    LOCAL,

}
