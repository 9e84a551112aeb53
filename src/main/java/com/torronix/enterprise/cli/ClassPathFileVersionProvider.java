/*
 * Supplies picocli's --version output as a one-element array holding the line read from
 * version.txt through this class's class loader.
 */
package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.obfuscated.support.ResourceLoader;

import picocli.CommandLine;

/**
 * The version is the first line of the class-path resource version.txt.
 */
public class ClassPathFileVersionProvider implements CommandLine.IVersionProvider {

    @Override
    public String[] getVersion() {
        return new String[]{ResourceLoader.readResourceLine(getClass().getClassLoader(), "version.txt", "version file")};
    }
}
