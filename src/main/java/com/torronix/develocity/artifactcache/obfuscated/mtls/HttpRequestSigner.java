/*
 * Builds HTTP message signatures for token requests with the hms library. It assembles a signature
 * base over a fixed list of covered components, signs it through a JOSE signer using the
 * configured key and algorithm, and returns SigningInfo holding the key, base and raw signature.
 * The base builder asks RequestContext for each component value, which answers from the method,
 * the target URI, the created and expires instants, and two config values. Those config values are
 * the same ones SignedTokenFetcher sends as its client-cert and x-develocity-host headers.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.authlete.hms.ComponentIdentifier;
import com.authlete.hms.ComponentIdentifierParameters;
import com.authlete.hms.SignatureBase;
import com.authlete.hms.SignatureBaseBuilder;
import com.authlete.hms.SignatureContext;
import com.authlete.hms.SignatureMetadata;
import com.authlete.hms.SignatureMetadataParameters;
import com.authlete.hms.SigningInfo;
import com.authlete.hms.impl.JoseHttpSigner;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.http2.ServerHttpRequest.HttpMethod;

import java.net.URI;
import java.security.SignatureException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class HttpRequestSigner implements RequestSigner {

    /**
     * Written into the signature parameters as the tag.
     */
    static final String TAG = "develocity-request";

    /**
     * Names starting with "@" are derived components, taken from the request itself and not from a
     * header field.
     */
    private static final ComponentIdentifier METHOD = new ComponentIdentifier("@method");
    private static final ComponentIdentifier TARGET_URI = new ComponentIdentifier("@target-uri");
    private static final ComponentIdentifier PATH = new ComponentIdentifier("@path");
    private static final ComponentIdentifier QUERY = new ComponentIdentifier("@query");
    /**
     * created and expires are covered with the tr parameter set, and their values come from the
     * context as epoch seconds.
     */
    private static final ComponentIdentifier CREATED = new ComponentIdentifier("created",
            new ComponentIdentifierParameters().setTr(true));
    private static final ComponentIdentifier EXPIRES = new ComponentIdentifier("expires",
            new ComponentIdentifierParameters().setTr(true));
    /**
     * These two components carry the config's client certificate header value and signature host.
     */
    private static final ComponentIdentifier CLIENT_CERT = new ComponentIdentifier("client-cert");
    private static final ComponentIdentifier HOST = new ComponentIdentifier("x-develocity-host");

    private final ClientCertJwtConfig config;

    HttpRequestSigner(ClientCertJwtConfig signedRequestConfig) {
        this.config = signedRequestConfig;
    }

    @Override
    public SigningInfo sign(HttpMethod method, URI targetUri, Instant created) throws SignatureException {

        // The validity window starts at created, which the caller may have shifted by a clock
        // offset; for example, created t with a 60-second validity gives expires t+60s.
        final Instant expires = created.plus(config.signatureValidity);
        SignatureBase base = buildBase(method.name(), targetUri, created, expires);

        final byte[] signature = signBase(base);
        return new SigningInfo()
                .setSigningKey(config.signingKey)
                .setSignatureBase(base)
                .setSignature(signature);
    }


    private byte[] signBase(final SignatureBase base) throws SignatureException {
        // The algorithm passed here is the one whose name goes into the alg parameter.
        return base.sign(new JoseHttpSigner(config.signingKey, config.algorithm));
    }

    private SignatureBase buildBase(String method, URI targetUri, Instant created, Instant expires) throws IllegalStateException, SignatureException {
        SignatureMetadata metadata = buildMetadata(created, expires);
        SignatureContext context = new RequestContext(method, targetUri, created, expires);
        // The builder calls getComponentValue on the context for each covered component, in the
        // order listed in the metadata.
        return new SignatureBaseBuilder(context).build(metadata);
    }

    private SignatureMetadata buildMetadata(Instant created, Instant expires) {
        // The signature base lists components in this order.
        List<ComponentIdentifier> coveredComponents = new ArrayList<ComponentIdentifier>();
        coveredComponents.add(METHOD);
        coveredComponents.add(PATH);
        coveredComponents.add(QUERY);
        coveredComponents.add(CREATED);
        coveredComponents.add(EXPIRES);
        coveredComponents.add(CLIENT_CERT);
        coveredComponents.add(HOST);

        SignatureMetadataParameters parameters = new SignatureMetadataParameters();
        // Also records alg, tag, created and expires as signature parameters alongside the covered
        // list.
        parameters.setAlg(config.algorithm.getName());
        parameters.setTag(TAG);
        parameters.setCreated(created);
        parameters.setExpires(expires);

        return new SignatureMetadata(coveredComponents, parameters);
    }

    @Override
    public ClientCertJwtConfig getConfig() {
        return config;
    }

    private final class RequestContext implements SignatureContext {

        private final String method;
        private final URI targetUri;
        private final Instant created;
        private final Instant expires;

        RequestContext(String method, URI targetUri, Instant created, Instant expires) {
            this.method = method;
            this.targetUri = targetUri;
            this.created = created;
            this.expires = expires;
        }

        @Override
        public @Nullable String getComponentValue(SignatureMetadata metadata, ComponentIdentifier identifier) {
            // For a POST to a URI with path "/api/auth/token" and no query, the lookups give
            // "POST", "/api/auth/token" and "?".
            if (identifier.equals(METHOD)) {
                return method;
            } else if (identifier.equals(TARGET_URI)) {
                return targetUri.toASCIIString();
            } else if (identifier.equals(PATH)) {
                // note: USING getRawPath ensures that characters are not decoded before passing to component identifier
                return targetUri.getRawPath();
            } else if (identifier.equals(QUERY)) {
                // note: USING getRawQuery ensures that characters are not decoded before passing to component identifier
                return targetUri.getRawQuery() != null ? "?" + targetUri.getRawQuery() : "?";
            } else if (identifier.equals(CREATED)) {
                // Fractional seconds are dropped, so created and expires are whole epoch seconds.
                return Long.toString(created.getEpochSecond());
            } else if (identifier.equals(EXPIRES)) {
                return Long.toString(expires.getEpochSecond());
            } else if (identifier.equals(CLIENT_CERT)) {
                return config.clientCertHeaderValue;
            } else if (identifier.equals(HOST)) {
                return config.signatureHost;
            }
            // Any identifier not matched above yields null.
            return null;
        }
    }
}
