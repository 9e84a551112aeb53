package com.torronix.develocity.artifactcache.obfuscated.bu;

/**
 * <p>Marker interface.</p>
 *
 * <p>See also {@link TypeMarker}, {@link ParameterMarker} and {@link OtherParameterMarker}.</p>
 */
public interface Tag {
}
