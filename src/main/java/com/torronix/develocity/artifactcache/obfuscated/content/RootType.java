/*
 * Describes the kinds of roots that content can come from: tool-managed homes and caches, and
 * project workspaces. The sealed interface admits only its two enums. Each constant carries a tool
 * name, a display name, a flag for whether it can store a manifest, and the set of content element
 * types found under it. ContentMatcher reads that set to decide how paths under the root are
 * matched.
 */
package com.torronix.develocity.artifactcache.obfuscated.content;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public sealed interface RootType permits
    RootType.ToolRootType,
    RootType.WorkspaceRootType {
    String getToolName();
    String getDisplayName();
    boolean getCanStoreManifest();
    /**
     * Satisfied by each enum's built-in name(), which returns the constant's name.
     */
    String name();
    Set<? extends ElementType> getContentElementTypes();

    enum ToolRootType implements RootType {
        GRADLE_USER_HOME("Gradle", "Gradle home", GradleContentType.allTypes()),
        /**
         * A single-element set here makes ContentMatcher use a direct prefix test for this root.
         */
        MAVEN_M2("Maven", "Maven home", Set.of(MavenContentType.MAVEN_WRAPPER_DISTRIBUTION)),
        /**
         * The four-argument form turns manifest storage off; constants built with the
         * three-argument form get true.
         */
        MAVEN_REPOSITORY("Maven", "Maven repository", Set.of(MavenContentType.MAVEN_DEPENDENCY), false),
        NPM_CACHE("npm", "npm home", EnumSet.allOf(NpmContentType.class)),
        PIP_CACHE("pip", "pip home", EnumSet.allOf(PipContentType.class)),
        SONAR("Sonar", "SonarQube home", EnumSet.allOf(SonarContentType.class));

        private final String toolName;
        private final String displayName;
        private final boolean canStoreManifest;
        private final Set<? extends ElementType> contentElementTypes;

        ToolRootType(String toolName, String displayName, Set<? extends ElementType> contentElementTypes) {
            // Manifest storage defaults to true.
            this(toolName, displayName, contentElementTypes, true);
        }

        ToolRootType(String toolName, String displayName, Set<? extends ElementType> contentElementTypes, boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            this.canStoreManifest = canStoreManifest;
            // EnumSets are mutable, so they are wrapped read-only; other sets are kept as passed,
            // and the Set.of ones are already immutable.
            this.contentElementTypes = contentElementTypes instanceof EnumSet ? Collections.unmodifiableSet(contentElementTypes) : contentElementTypes;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean getCanStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ElementType> getContentElementTypes() {
            return contentElementTypes;
        }

    }

    enum WorkspaceRootType implements RootType {

        /**
         * The only workspace type, and it cannot store a manifest.
         */
        GRADLE_PROJECT_WORKSPACE(
            "Gradle",
            "Gradle project workspace",
            EnumSet.allOf(ProjectContentType.class),
            false);

        private final String toolName;
        private final String displayName;
        private final Set<? extends ElementType> contentElementTypes;
        private final boolean canStoreManifest;

        WorkspaceRootType(String toolName, String displayName, Set<? extends ElementType> contentElementTypes, boolean canStoreManifest) {
            this.toolName = toolName;
            this.displayName = displayName;
            // Follows the same read-only wrapping rule as the tool root types.
            this.contentElementTypes = contentElementTypes instanceof EnumSet ? Collections.unmodifiableSet(contentElementTypes) : contentElementTypes;
            this.canStoreManifest = canStoreManifest;
        }

        @Override
        public String getToolName() {
            return toolName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean getCanStoreManifest() {
            return canStoreManifest;
        }

        @Override
        public Set<? extends ElementType> getContentElementTypes() {
            return contentElementTypes;
        }

    }

}
