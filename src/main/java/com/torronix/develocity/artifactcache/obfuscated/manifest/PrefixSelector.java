/*
 * Record carrying a list of prefix strings, typed as Describable. The create factory stores an
 * unmodifiable copy made by List.copyOf, which rejects null elements.
 */
package com.torronix.develocity.artifactcache.obfuscated.manifest;

import com.torronix.develocity.artifactcache.obfuscated.restore.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record PrefixSelector(List<String> prefixes) implements Describable {

	public static PrefixSelector create(List<String> prefixes) {
		return new PrefixSelector(List.copyOf(prefixes));
	}
}
