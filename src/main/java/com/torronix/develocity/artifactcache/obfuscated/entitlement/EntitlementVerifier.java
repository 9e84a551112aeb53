/*
 * Verifies a signed JWT against an RSA public key and turns its claims into an Entitlements
 * record. The constructor builds one verifier that requires an RS256 signature, a fixed subject
 * and one hour of clock leeway. readEntitlements verifies the token first, then reads the
 * issued-at, expiry and roles claims.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

public class EntitlementVerifier {

    static final String SUBJECT = "Develocity Artifact Cache CLI Entitlements";
    /**
     * The verifier applies this tolerance to time-based claims such as expiry and issued-at,
     * passed in as 3600 seconds.
     */
    static final Duration LEEWAY = Duration.ofHours(1);

    private static final String ARTIFACT_CACHE_ROLE = "ARTIFACT_CACHE";
    private static final String SETUP_CACHE_ROLE = "SETUP_CACHE";

    private final JWTVerifier verifier;

    public EntitlementVerifier() {
        // Takes the key from PublicKeyCache, so every verifier built this way shares one parsed
        // key.
        this(PublicKeyCache.publicKey());
    }

    public EntitlementVerifier(RSAPublicKey pubKey) {
        // With a null private key, the algorithm can verify signatures but cannot create them.
        this.verifier = JWT.require(Algorithm.RSA256(pubKey, null))
            .withSubject(SUBJECT)
            .acceptLeeway(LEEWAY.getSeconds())
            .build();
    }

    public Entitlements readEntitlements(String token) {
        DecodedJWT decoded = verifyToken(token);
        // Each flag below is true only when the roles array holds that exact string.
        List<String> roles = decoded.getClaim("roles").asList(String.class);
        return new Entitlements(
            decoded.getIssuedAtAsInstant(),
            decoded.getExpiresAtAsInstant(),
            roles.contains(ARTIFACT_CACHE_ROLE),
            roles.contains(SETUP_CACHE_ROLE)
        );
    }

    private DecodedJWT verifyToken(String token) {
        try {
            return verifier.verify(token);
        } catch (JWTVerificationException e) {
            // Bad signatures, a wrong subject or out-of-range times are rethrown unchecked, with
            // the library exception as the cause.
            throw new RuntimeException("Invalid token", e);
        }
    }

    public record Entitlements(
        Instant issuedAt,
        Instant expiresAt,
        boolean artifactCache,
        boolean setupCache
    ) {
    }
}
