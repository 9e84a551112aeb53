package com.torronix.develocity.artifactcache.obfuscated.bu;

/**
 * <p>Marker interface of the event data classes.</p>
 *
 * <p>See also {@link TypeMarker}, {@link ParameterMarker} and {@link OtherParameterMarker}.</p>
 */
public interface EventData {
}
