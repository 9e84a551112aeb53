// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.security.SignatureException;

/**
 * Supplies the value of each covered component of the message, or null when it has none.
 */
public interface SignatureContext {

    String getComponentValue(SignatureMetadata metadata, ComponentIdentifier identifier) throws SignatureException;
}
