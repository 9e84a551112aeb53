// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The covered components in order, plus the signature parameters; toString gives the value of
 * "@signature-params" and of the Signature-Input entry.
 */
public final class SignatureMetadata {

    final List<ComponentIdentifier> components;
    private final SignatureMetadataParameters parameters;

    public SignatureMetadata(List<ComponentIdentifier> components, SignatureMetadataParameters parameters) {
        this.components = List.copyOf(components);
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return components.stream().map(Object::toString).collect(Collectors.joining(" ", "(", ")")) + parameters;
    }
}
