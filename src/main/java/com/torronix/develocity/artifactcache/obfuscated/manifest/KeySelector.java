/*
 * Record carrying a list of key strings, typed as Describable; its of factory stores the given
 * list as is, without copying.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.restore.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record KeySelector(List<String> keys) implements Describable {

	public static KeySelector of(List<String> keys) {
		return new KeySelector(keys);
	}
}
