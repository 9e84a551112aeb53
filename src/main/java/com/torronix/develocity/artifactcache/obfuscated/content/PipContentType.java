/*
 * Names the three pip cache content kinds, each with a relative path prefix and a label made from
 * its lowercase name with hyphens, for example "pip-http-v2".
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Locale;

public enum PipContentType implements ElementType.ContentElementType {

    PIP_HTTP_V2("http-v2/"),
    PIP_HTTP("http/"),
    PIP_WHEELS("wheels/");

    private final String pathPrefix;
    private final String label;

    PipContentType(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        this.label = name().toLowerCase(Locale.ROOT).replace("_", "-");
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public String pathPrefix() {
        return pathPrefix;
    }
}
