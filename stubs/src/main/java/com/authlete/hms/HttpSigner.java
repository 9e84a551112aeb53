// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.security.SignatureException;

public interface HttpSigner {

    byte[] sign(byte[] signatureBase) throws SignatureException;
}
