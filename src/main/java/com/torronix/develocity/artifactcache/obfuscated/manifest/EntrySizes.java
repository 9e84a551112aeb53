/*
 * Record carrying a map from string keys to long sizes, typed as Describable.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.restore.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

@KeepRecord
public record EntrySizes(Map<String, Long> entrySizes) implements Describable {
}
