// Stand-in for the class of the same name in com.authlete:http-message-signatures (RFC 9421),
// which Maven Central does not serve. It holds only the members the mtls package calls.
package com.authlete.hms;

/**
 * The parameters of a covered component; only "tr" (the value comes from a trailer field).
 */
public final class ComponentIdentifierParameters {

    private boolean tr;

    public ComponentIdentifierParameters setTr(boolean tr) {
        this.tr = tr;
        return this;
    }

    @Override
    public String toString() {
        return tr ? ";tr" : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentIdentifierParameters other && tr == other.tr;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(tr);
    }
}
