/*
 * Value object for one recorded deprecation and the stack frames captured as its origin. Equality
 * by value lets DeprecationLogger's set drop repeats of the same usage reached from the same call
 * stack.
 */
package com.torronix.develocity.artifactcache.obfuscated.deprecation;

import java.util.Arrays;
import java.util.Objects;

class DeprecationRecord {

    DeprecationRecord(String deprecatedReference, String replacement, StackTraceElement[] origin) {
        this.deprecatedReference = deprecatedReference;
        this.replacement = replacement;
        this.origin = origin;
    }

    private final String deprecatedReference;
    private final String replacement;
    private final StackTraceElement[] origin;

    String getDeprecatedReference() {
        return deprecatedReference;
    }

    String getReplacement() {
        return replacement;
    }

    StackTraceElement[] getOrigin() {
        return origin;
    }

    @Override
    public int hashCode() {
        // Hashes the origin by array contents, consistent with equals, so separately captured but
        // identical stack traces fall into the same bucket.
        return Objects.hash(deprecatedReference, replacement, Arrays.hashCode(origin));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DeprecationRecord object = (DeprecationRecord) obj;
        // Origins compare element by element, so the same usage reached through different call
        // paths gives distinct records that are each reported.
        return deprecatedReference.equals(object.deprecatedReference) &&
                replacement.equals(object.replacement) &&
                Arrays.equals(origin, object.origin);
    }
}
