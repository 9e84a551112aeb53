/*
 * Pairs a root type with the file-system path where that root lives. Each factory fixes the type
 * for one kind of tool home or cache, and one of them fixes the project-workspace type; the path
 * is stored as given. getType and getPath return the same values as the record accessors, so
 * callers can use either form.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.nio.file.Path;

public record RootLocation(
    RootType type,
    Path path
) {

    public static RootLocation ofGradleUserHome(Path gradleUserHome) {
        return new RootLocation(RootType.ToolRootType.GRADLE_USER_HOME, gradleUserHome);
    }

    public static RootLocation ofMavenM2(Path mavenM2Path) {
        return new RootLocation(RootType.ToolRootType.MAVEN_M2, mavenM2Path);
    }

    public static RootLocation ofMavenRepository(Path mavenRepositoryPath) {
        return new RootLocation(RootType.ToolRootType.MAVEN_REPOSITORY, mavenRepositoryPath);
    }

    public static RootLocation ofNpmHome(Path npmUserHome) {
        return new RootLocation(RootType.ToolRootType.NPM_CACHE, npmUserHome);
    }

    public static RootLocation ofPipCache(Path pipCacheHome) {
        return new RootLocation(RootType.ToolRootType.PIP_CACHE, pipCacheHome);
    }

    public static RootLocation ofSonarHome(Path sonarUserHome) {
        return new RootLocation(RootType.ToolRootType.SONAR, sonarUserHome);
    }

    public static RootLocation ofWorkspace(Path workspacePath) {
        return new RootLocation(RootType.WorkspaceRootType.GRADLE_PROJECT_WORKSPACE, workspacePath);
    }

    public RootType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

}
