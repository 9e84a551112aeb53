/*
 * Static factories for PathMatcher: one that matches nothing, a glob on the default file system,
 * and a logical OR of two matchers.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;

public class PathMatchers {

    private PathMatchers() {}

    public static PathMatcher matchNone() {
        return path -> false;
    }

    public static PathMatcher glob(String expression) {
        // Only one trailing slash is dropped, so "build/" becomes the glob "build" and matches the
        // directory path itself.
        String globExpression = expression.endsWith("/") ? expression.substring(0, expression.length() - 1) : expression;
        return FileSystems.getDefault().getPathMatcher("glob:" + globExpression);
    }

    public static PathMatcher either(PathMatcher matcher1, PathMatcher matcher2) {
        return path -> matcher1.matches(path) || matcher2.matches(path);
    }

}
