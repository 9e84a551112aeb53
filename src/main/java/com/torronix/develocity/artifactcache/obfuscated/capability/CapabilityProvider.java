/*
 * Contract for a source that finds and tracks edges serving a capability, where the build cache is
 * the only capability defined. Callers look up an Edge for a capability, check support, report
 * failures against a source URI with a boolean result defined by each implementation, and may ask
 * for failure descriptions keyed by string, which are empty by default.
 */
package com.torronix.develocity.artifactcache.obfuscated.capability;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.result.Edge;

public interface CapabilityProvider {

    enum Capability {
        BUILD_CACHE
    }

    Optional<Edge> getLocation(Capability capability);
    boolean supports(Capability capability);
    boolean reportFailure(Capability capability, URI failureSource, Exception e);

    default Map<String, EdgeFailure> describeFailures(Capability capability) {
        return Collections.emptyMap();
    }

    class EdgeFailure {
        private final String edgeDisplayName;
        private final String failureMessage;

        public EdgeFailure(String edgeDisplayName, String failureMessage) {
            this.edgeDisplayName = edgeDisplayName;
            this.failureMessage = failureMessage;
        }

        public String getEdgeDisplayName() {
            return edgeDisplayName;
        }

        public String getFailureMessage() {
            return failureMessage;
        }
    }

}
