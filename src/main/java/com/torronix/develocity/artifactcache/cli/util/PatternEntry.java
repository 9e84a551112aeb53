/*
 * Pairs a compiled glob regex with the value its rule maps to.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.regex.Pattern;

record PatternEntry<T>(Pattern pattern, T value) {}
