package com.torronix.develocity.artifactcache.obfuscated.events;

/**
 * Receives text as whole chunks or single chars, then answers shouldCommit.
 */
public interface CommitGate {
	void accept(String chunk);

	void accept(int ch);

	boolean shouldCommit();
}
