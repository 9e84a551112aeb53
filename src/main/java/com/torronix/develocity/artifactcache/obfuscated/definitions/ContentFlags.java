package com.torronix.develocity.artifactcache.obfuscated.definitions;

public record ContentFlags(boolean files, boolean directories, boolean mutable, boolean matchParent) {

    /**
     * True only when both flags are set.
     */
    public boolean filesAndDirectories() {
        return files && directories;
    }

    /**
     * True only when both are false. With exactly one flag set, both this and
     * filesAndDirectories() return false.
     */
    public boolean neither() {
        return !files && !directories;
    }

    public boolean files() {
        return files;
    }

    public boolean directories() {
        return directories;
    }

    public boolean mutable() {
        return mutable;
    }

    public boolean matchParent() {
        return matchParent;
    }
}
