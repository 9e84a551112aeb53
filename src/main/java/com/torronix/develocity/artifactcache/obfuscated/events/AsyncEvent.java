/*
 * Marker annotation that JFR copies, through @MetadataDefinition, into the recording metadata of
 * each event type carrying it. It is package-private, so only classes in this package can apply
 * it.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jdk.jfr.Description;
import jdk.jfr.Label;
import jdk.jfr.MetadataDefinition;

@MetadataDefinition
@Label("Async")
@Description("Indicates that the annotated event is asynchronous.")
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@interface AsyncEvent {

}
