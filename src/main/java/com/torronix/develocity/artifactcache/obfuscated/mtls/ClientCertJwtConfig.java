/*
 * Builds the fixed settings for signing requests with a JSON Web Key taken from a client TLS
 * identity. The two-argument create pulls the private key and leaf certificate from the configured
 * key managers and passes them to the three-argument create. That overload picks a signature
 * algorithm, resolves and lowercases the host, and splits the configured certificate header values
 * into one leading value and the remaining chain. Callers that pass their own key skip the key
 * managers entirely.
 */
package com.torronix.develocity.artifactcache.obfuscated.mtls;

import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.tls.MtlsConfiguration;
import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

class ClientCertJwtConfig {

  final JWK signingKey;
  final JWSAlgorithm algorithm;
  final String signatureHost;
  final Duration signatureValidity;
  final String clientCertHeaderValue;
  final List<String> clientCertChainHeaderValues;

  ClientCertJwtConfig(
      JWK signingKey,
      JWSAlgorithm algorithm,
      String signatureHost,
      Duration signatureValidity,
      String clientCertHeaderValue,
      List<String> clientCertChainHeaderValues) {
    this.signingKey = signingKey;
    this.algorithm = algorithm;
    this.signatureHost = signatureHost;
    this.signatureValidity = signatureValidity;
    this.clientCertHeaderValue = clientCertHeaderValue;
    this.clientCertChainHeaderValues = clientCertChainHeaderValues;
  }

  static ClientCertJwtConfig create(
      ServerSettings connectionSpec, MtlsConfiguration mtlsConfiguration) {
    // The arguments are evaluated first, so a missing or unsupported key fails before any other
    // configuration is read.
    return create(connectionSpec, mtlsConfiguration, createSigningKey(mtlsConfiguration));
  }

  static ClientCertJwtConfig create(
      ServerSettings connectionSpec,
      MtlsConfiguration mtlsConfiguration,
      JWK signingKey) {
    JWSAlgorithm algorithm = resolveSigningAlgorithm(signingKey);
    // The connection address is used only when no signature host is configured. Locale.ROOT keeps
    // the lowercasing independent of the default locale, so "Cache.Example.COM" always becomes
    // "cache.example.com".
    String host = mtlsConfiguration.signatureHost().orElseGet(() -> resolveHost(connectionSpec)).toLowerCase(Locale.ROOT);
    Duration validity = mtlsConfiguration.signatureValidity();
    // Both helpers read the same list. For [leaf, intermediate, root] the header value is leaf and
    // the chain is [intermediate, root]. A one-element list gives an empty chain, and an empty
    // list throws.
    String clientCertHeader = getClientCertHeaderValue(mtlsConfiguration.clientCertHeaderValues);
    List<String> chain = getClientCertChainHeaderValues(mtlsConfiguration.clientCertHeaderValues);
    return new ClientCertJwtConfig(signingKey, algorithm, host, validity, clientCertHeader, chain);
  }

  private static String resolveHost(ServerSettings connectionSpec) {
    return connectionSpec.address.getHost();
  }

  private static JWK createSigningKey(MtlsConfiguration mtlsConfiguration) {
    // The first X509 key manager that holds both a private key and a non-empty chain under the
    // fixed alias wins. Managers without that alias are skipped rather than rejected.
    for (KeyManager keyManager : mtlsConfiguration.keyManagerFactory.getKeyManagers()) {
      if (keyManager instanceof X509KeyManager) {
        X509KeyManager x509KeyManager = (X509KeyManager) keyManager;

        PrivateKey privateKey = x509KeyManager.getPrivateKey("mtls-identity");
        X509Certificate[] certificateChain = x509KeyManager.getCertificateChain("mtls-identity");
        if (privateKey != null && certificateChain != null && certificateChain.length > 0) {
          PublicKey publicKey = certificateChain[0].getPublicKey();

          // The private key and the leaf certificate's public key must be of the same family. A
          // mismatched pair, such as an RSA private key with an EC certificate, reaches the
          // unsupported branch.
          if (privateKey instanceof RSAPrivateKey && publicKey instanceof RSAPublicKey) {
            RSAPublicKey key = (RSAPublicKey) publicKey;
            return new RSAKey.Builder(key).privateKey(privateKey).build();
          } else if (privateKey instanceof ECPrivateKey && publicKey instanceof ECPublicKey) {
            ECPublicKey key = (ECPublicKey) publicKey;
            // The curve is taken from the private key's parameters. No algorithm is set on the
            // built key, so resolveSigningAlgorithm later chooses one from the key type and curve.
            Curve curve = Curve.forECParameterSpec(((ECPrivateKey) privateKey).getParams());
            return new ECKey.Builder(curve, key).privateKey(privateKey).build();
          } else {
            throw new IllegalArgumentException("Unsupported key type: " + privateKey.getClass().getName());
          }
        }
      }
    }

    throw new IllegalArgumentException("No private key found");
  }

  private static String getClientCertHeaderValue(List<String> clientCertHeaderValues) {
    if (clientCertHeaderValues.isEmpty()) {
      throw new IllegalArgumentException("No client certificate found in configuration");
    }
    return clientCertHeaderValues.get(0);
  }

  private static List<String> getClientCertChainHeaderValues(List<String> clientCertHeaderValues) {
    if (clientCertHeaderValues.isEmpty()) {
      throw new IllegalArgumentException("No client certificate found in configuration");
    }
    // subList returns a view backed by the configuration's list, not a copy.
    return clientCertHeaderValues.subList(1, clientCertHeaderValues.size());
  }

  private static JWSAlgorithm resolveSigningAlgorithm(JWK jwk) {
    Algorithm algorithm = jwk.getAlgorithm();
    // An algorithm already recorded on the key takes precedence. Otherwise RSA defaults to PS256,
    // and EC curves P-256, P-384 and P-521 map to ES256, ES384 and ES512.
    if (algorithm instanceof JWSAlgorithm) {
      return (JWSAlgorithm) algorithm;
    } else if (jwk instanceof RSAKey) {
      return JWSAlgorithm.PS256;
    } else if (jwk instanceof ECKey) {
      Curve curve = ((ECKey) jwk).getCurve();
      if (Curve.P_256.equals(curve)) {
        return JWSAlgorithm.ES256;
      } else if (Curve.P_384.equals(curve)) {
        return JWSAlgorithm.ES384;
      } else if (Curve.P_521.equals(curve)) {
        return JWSAlgorithm.ES512;
      } else {
        throw new IllegalArgumentException("Unsupported EC curve: " + curve);
      }
    } else {
      throw new IllegalArgumentException("Unsupported key type: " + jwk.getKeyType());
    }
  }
}
