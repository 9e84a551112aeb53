/*
 * Signs a request's method, target URI and creation time into SigningInfo; create returns the
 * HttpRequestSigner implementation, and getConfig exposes the config whose header values callers
 * send.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.authlete.hms.SigningInfo;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest.HttpMethod;

import java.net.URI;
import java.security.SignatureException;
import java.time.Instant;

interface RequestSigner {

    static RequestSigner create(ClientCertJwtConfig signedRequestConfig) {
        return new HttpRequestSigner(signedRequestConfig);
    }

    SigningInfo sign(HttpMethod method, URI targetUri, Instant created) throws SignatureException;

    ClientCertJwtConfig getConfig();
}
