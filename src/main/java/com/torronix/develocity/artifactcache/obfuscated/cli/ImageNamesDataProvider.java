/*
 * Reads CI variables once, in the constructor, and keeps the derived image names. The fallback
 * flag is stored alongside them and returned by hasFallback. detect chooses the provider, and
 * names builds two parallel lists. The lists share the job entries and the OS and architecture
 * entries and differ only in the branch entry.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Image names generated for a supported CI provider (GitHub Actions, GitLab CI) from its standard
 * variables: the job, the branch, then the OS and architecture. The fallback names use the branch
 * a merge request targets (GitLab also the default branch) instead of the built branch.
 */
public final class ImageNamesDataProvider {

    @Nullable
    private final ImageNamesData imageNamesData;
    private final boolean withFallback;

    public ImageNamesDataProvider(Map<String, String> environment, Properties properties, boolean withFallback) {
        this.imageNamesData = detect(environment, OsInfo.of(properties));
        this.withFallback = withFallback;
    }

    /**
     * @return null when no supported CI provider is detected
     */
    @Nullable
    public ImageNamesData imageNamesData() {
        return imageNamesData;
    }

    public boolean hasFallback() {
        return withFallback;
    }

    @Nullable
    private static ImageNamesData detect(Map<String, String> env, OsInfo os) {
        // Only the exact value "true" selects a provider; "TRUE" or "1" do not. When both
        // variables are set, GitHub Actions is chosen.
        if ("true".equals(env.get("GITHUB_ACTIONS"))) {
            return names(env, os, List.of("GITHUB_REPOSITORY", "GITHUB_WORKFLOW", "GITHUB_JOB"), "GITHUB_REF_NAME", List.of("GITHUB_BASE_REF"));
        }
        if ("true".equals(env.get("GITLAB_CI"))) {
            return names(env, os, List.of("CI_PROJECT_PATH", "CI_JOB_NAME"), "CI_COMMIT_REF_NAME", List.of("CI_MERGE_REQUEST_TARGET_BRANCH_NAME", "CI_DEFAULT_BRANCH"));
        }
        return null;
    }

    private static ImageNamesData names(Map<String, String> env, OsInfo os, List<String> jobVariables, String branchVariable, List<String> baseBranchVariables) {
        // Missing job variables become empty strings rather than being dropped. The lists
        // therefore always have a fixed length: six entries for GitHub (three job, branch, OS,
        // architecture) and five for GitLab.
        List<String> job = jobVariables.stream().map(name -> env.getOrDefault(name, "")).toList();
        String branch = env.getOrDefault(branchVariable, "");
        // The first base variable that is set and not blank wins. If none is, the built branch is
        // reused, and the fallback list then equals the primary list. On GitLab a merge request
        // target takes precedence over CI_DEFAULT_BRANCH.
        String baseBranch = baseBranchVariables.stream().map(env::get).filter(v -> v != null && !v.isBlank()).findFirst().orElse(branch);
        return new ImageNamesData(
            Stream.of(job, List.of(branch, os.osName(), os.osArch())).flatMap(List::stream).toList(),
            Stream.of(job, List.of(baseBranch, os.osName(), os.osArch())).flatMap(List::stream).toList()
        );
    }

    public record ImageNamesData(List<String> primaryNames, List<String> fallbackNames) {

        /**
         * Primary names come first and duplicates are kept. When the base branch equals the
         * branch, each name appears twice.
         */
        public List<String> allNames() {
            return Stream.concat(primaryNames.stream(), fallbackNames.stream()).toList();
        }

        public Validator<ImageNamesData> validation() {
            return Validator.of(this);
        }
    }
}
