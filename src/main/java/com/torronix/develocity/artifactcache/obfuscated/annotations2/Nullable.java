package com.torronix.develocity.artifactcache.obfuscated.annotations2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The element may be null. Accepted on declarations and on type uses.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
    ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
public @interface Nullable {
}
