package com.torronix.develocity.artifactcache.obfuscated.bu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Marker annotation for method and constructor parameters</p>
 *
 * <p>See also {@link TypeMarker} and {@link OtherParameterMarker}.</p>
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterMarker {
}
