package com.torronix.develocity.artifactcache.obfuscated.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;

import org.immutables.value.Value;

/**
 * Immutables generates ImmutableEdge. Jackson reads and writes through it, and all three fields
 * are required.
 */
@Value.Immutable
@JsonSerialize(as = ImmutableEdge.class)
@JsonDeserialize(as = ImmutableEdge.class)
public interface Edge {

    String DEVELOCITY_IDENTIFIER = "develocity";

    String getIdentifier();
    String getLocationName();
    URI getPublicAddress();

    @JsonIgnore
    default boolean isDevelocity() {
        return getIdentifier().equals(DEVELOCITY_IDENTIFIER);
    }

    /**
     * Gets a custom display name for the edge
     *
     * @return customised string containing additional publicAddress information
     * in the format {@code locationName (publicAddress)}
     */
    @JsonIgnore
    default String getDisplayName() {
        return getLocationName() + " (" + getPublicAddress() + ")";
    }

}
