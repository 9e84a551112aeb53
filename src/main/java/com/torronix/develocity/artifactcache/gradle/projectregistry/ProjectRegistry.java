/*
 * Describes a project as a root path plus the builds it includes. Immutables generates
 * ImmutableProjectRegistry, and Jackson uses that class for both reading and writing while
 * ignoring unknown properties. The build step runs validate, so every instance ends up in
 * normalized form. Normalization may return a second instance made through the builder. That
 * instance already passes validate unchanged, so a registry that has been built stays fixed.
 */
package com.torronix.develocity.artifactcache.gradle.projectregistry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torronix.obfuscation.KeepNameAndProperties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.immutables.value.Value;

@KeepNameAndProperties
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(as = ImmutableProjectRegistry.class)
@JsonDeserialize(as = ImmutableProjectRegistry.class)
@Value.Immutable
@SuppressFBWarnings(value = "SECPTI", justification = "Path normalization only \u2014 no file content is read")
public interface ProjectRegistry {

    String getRootPath();

    /**
     * Omitted from JSON when empty; a missing field deserializes to an empty list.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    List<String> getIncludedBuilds();


    /**
     * Runs on every build. It makes the root path use forward slashes, makes absolute included
     * builds under the root relative, and sorts them. Example: root "/r/./a" with "/r/a/b" becomes
     * "/r/a" with "b".
     */
    @Value.Check
    default ProjectRegistry validate() {
        // normalize removes "." and ".." segments. The Path object is kept for the startsWith and
        // relativize tests, and only its string form is compared and stored.
        Path rootPath = Paths.get(getRootPath()).normalize();
        String normalizedRootPath = rootPath.toString().replace('\\', '/');

        // Sorting removes any dependence on input order, so two registries that list the same
        // builds in different orders normalize to equal values.
        List<String> normalizedIncludedBuilds = getIncludedBuilds().stream()
            .map(buildPath -> {
                Path normalizedBuild = Paths.get(buildPath).normalize();
                String relOrAbs;
                // startsWith compares whole path elements: with root /r/a, "/r/a/b" matches but
                // "/r/ab" does not. Relative paths, and absolute paths outside the root, are kept
                // in normalized form only.
                if (normalizedBuild.isAbsolute() && normalizedBuild.startsWith(rootPath)) {
                    relOrAbs = rootPath.relativize(normalizedBuild).toString();
                } else {
                    relOrAbs = normalizedBuild.toString();
                }
                return relOrAbs.replace('\\', '/');
            })
            .sorted()
            .collect(Collectors.toList());

        // Normalized input returns this. The builder below calls validate again, and this check
        // ends that recursion.
        if (normalizedRootPath.equals(getRootPath()) && normalizedIncludedBuilds.equals(getIncludedBuilds())) {
            return this;
        }

        // from copies every attribute, then the two normalized values replace theirs. build runs
        // validate on the result, and that call takes the early return.
        return ImmutableProjectRegistry.builder()
            .from(this)
            .setRootPath(normalizedRootPath)
            .setIncludedBuilds(normalizedIncludedBuilds)
            .build();
    }
}
