/*
 * Describes the reply to a build agent check-in as an Immutables value type that Jackson reads and
 * writes through the generated ImmutableBuildAgentCheckinResponse, holding an optional preferred
 * Edge and a list of available Edge values.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin2;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.result.Edge;

import java.util.List;

import org.immutables.value.Value;

@JsonSerialize(as = ImmutableBuildAgentCheckinResponse.class)
@JsonDeserialize(as = ImmutableBuildAgentCheckinResponse.class)
@Value.Immutable
public interface BuildAgentCheckinResponse {
    
    /**
     * May be null when no preferred Edge is set, so readers must check it before use.
     */
    @Nullable
    Edge getUserPreferredEdge();
    
    List<Edge> getAvailableEdges();
    
}
