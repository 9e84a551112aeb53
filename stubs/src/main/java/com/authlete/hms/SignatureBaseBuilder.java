// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.security.SignatureException;

/**
 * Builds the signature base of RFC 9421 section 2.5: one line per covered component, then the
 * "@signature-params" line without a trailing line feed.
 */
public final class SignatureBaseBuilder {

    private final SignatureContext context;

    public SignatureBaseBuilder(SignatureContext context) {
        this.context = context;
    }

    public SignatureBase build(SignatureMetadata metadata) throws SignatureException {
        StringBuilder base = new StringBuilder();
        for (ComponentIdentifier component : metadata.components) {
            String value = context.getComponentValue(metadata, component);
            if (value == null) {
                throw new SignatureException("No value for the covered component " + component);
            }
            base.append(component).append(": ").append(value).append('\n');
        }
        base.append("\"@signature-params\": ").append(metadata);
        return new SignatureBase(base.toString(), metadata.toString());
    }
}
