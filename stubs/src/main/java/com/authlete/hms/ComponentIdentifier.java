// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

import java.util.Objects;

/**
 * A covered component: a derived component when the name starts with "@", else a field name.
 */
public final class ComponentIdentifier {

    private final String name;
    private final ComponentIdentifierParameters parameters;

    public ComponentIdentifier(String name) {
        this(name, new ComponentIdentifierParameters());
    }

    public ComponentIdentifier(String name, ComponentIdentifierParameters parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return SignatureMetadataParameters.quote(name) + parameters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentIdentifier other && name.equals(other.name) && parameters.equals(other.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parameters);
    }
}
