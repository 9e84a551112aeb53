package com.torronix.develocity.artifactcache.obfuscated.bu;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>Another but different marker annotation for method and constructor parameters</p>
 *
 * <p>See also {@link TypeMarker} and {@link ParameterMarker}.</p>
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface OtherParameterMarker {
}
