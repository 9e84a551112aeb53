/*
 * Holds one client identity's key material and certificate header values in public fields, with
 * the role flag and signing settings behind accessors. The constructor stores every argument as
 * given and checks none of them.
 */
package com.torronix.develocity.artifactcache.obfuscated.tls;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;

/**
 * A client identity for a server connection. The primary one is the connection's mTLS identity;
 * the secondary one signs requests for short-lived tokens. The key manager holds the key and
 * certificate chain under the alias "mtls-identity"; the first header value is the client
 * certificate, the others its chain.
 */
public final class MtlsConfiguration {

    public final KeyManagerFactory keyManagerFactory;
    public final List<String> clientCertHeaderValues;
    /**
     * A single flag drives both isPrimary and isSecondary, so every identity is exactly one of the
     * two.
     */
    private final boolean primary;
    /**
     * Empty when no signature host applies. The Optional is stored as passed, without a null
     * check.
     */
    private final Optional<String> signatureHost;
    /**
     * Both durations are kept unvalidated, so zero or negative values pass through unchanged to
     * their accessors.
     */
    private final Duration signatureValidity;
    private final Duration tokenTtl;

    public MtlsConfiguration(KeyManagerFactory keyManagerFactory, List<String> clientCertHeaderValues, boolean primary,
                   Optional<String> signatureHost, Duration signatureValidity, Duration tokenTtl) {
        this.keyManagerFactory = keyManagerFactory;
        this.clientCertHeaderValues = clientCertHeaderValues;
        this.primary = primary;
        this.signatureHost = signatureHost;
        this.signatureValidity = signatureValidity;
        this.tokenTtl = tokenTtl;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondary() {
        return !primary;
    }

    public Optional<String> signatureHost() {
        return signatureHost;
    }

    public Duration signatureValidity() {
        return signatureValidity;
    }

    public Duration tokenTtl() {
        return tokenTtl;
    }
}
