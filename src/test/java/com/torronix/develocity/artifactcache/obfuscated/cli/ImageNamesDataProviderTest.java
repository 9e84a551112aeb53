/*
 * Checks how ImageNamesDataProvider turns CI variables plus os.name and os.arch into name parts,
 * and how ImageNames joins them with '~' into candidates. The third constructor argument decides
 * whether a fallback name from another branch variable follows the primary one.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImageNamesDataProviderTest {

    private static final Properties LINUX = new Properties();

    static {
        LINUX.setProperty("os.name", "Linux");
        LINUX.setProperty("os.arch", "amd64");
    }

    @Test
    void gitHubActionsNamesTheBranchAndFallsBackToThePullRequestBase() {
        Map<String, String> environment = Map.of("GITHUB_ACTIONS", "true", "GITHUB_REPOSITORY", "org/app",
            "GITHUB_WORKFLOW", "ci", "GITHUB_JOB", "build", "GITHUB_REF_NAME", "42/merge", "GITHUB_BASE_REF", "main");

        ImageNamesDataProvider restoreDefaults = new ImageNamesDataProvider(environment, LINUX, true);

        assertEquals(List.of("org/app", "ci", "build", "42/merge", "linux", "amd64"), restoreDefaults.imageNamesData().primaryNames());
        // The fallback replaces the ref 42/merge with GITHUB_BASE_REF main; with false as third
        // argument only the primary name is generated.
        assertEquals(List.of("org/app~ci~build~42/merge~linux~amd64", "org/app~ci~build~main~linux~amd64"),
            ImageNames.create(List.of(), restoreDefaults).generatedImageNames());
        assertEquals(List.of("org/app~ci~build~42/merge~linux~amd64"),
            ImageNames.create(List.of(), new ImageNamesDataProvider(environment, LINUX, false)).generatedImageNames());
    }

    @Test
    void gitLabFallsBackToTheDefaultBranchOutsideMergeRequests() {
        Map<String, String> environment = Map.of("GITLAB_CI", "true", "CI_PROJECT_PATH", "group/app",
            "CI_JOB_NAME", "build", "CI_COMMIT_REF_NAME", "feature", "CI_DEFAULT_BRANCH", "main");

        // With no merge-request variables the fallback uses CI_DEFAULT_BRANCH main instead of the
        // feature ref, giving five parts since GitLab supplies no workflow.
        assertEquals(List.of("group/app", "build", "main", "linux", "amd64"),
            new ImageNamesDataProvider(environment, LINUX, true).imageNamesData().fallbackNames());
    }
}
