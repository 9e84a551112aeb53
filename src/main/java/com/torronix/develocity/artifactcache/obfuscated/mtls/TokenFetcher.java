/*
 * Fetches an access token for a server, with the token on the left and the failure on the right.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;

interface TokenFetcher {
    Either<String, Exception> fetch(ServerSettings connectionSpec);
}
