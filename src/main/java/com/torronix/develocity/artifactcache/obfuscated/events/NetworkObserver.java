/*
 * The two accept overloads receive the protocol name and the attempt number, and shouldCommit
 * reports the observer's decision.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

/**
 * Receives the protocol and the attempt number of the request it observes, and answers shouldCommit.
 */
public interface NetworkObserver {
	void accept(String protocol);

	void accept(int attempt);

	boolean shouldCommit();
}
