/*
 * Binds the restore command's picocli options: whether each cache is enabled, where Gradle, Maven,
 * npm, pip and Sonar content goes, when the cache refreshes, and which image names to use.
 * Relative home paths are resolved against the working directory passed to the constructor.
 * validate() checks the refresh settings and that an image name is available, either from
 * --image-name or from the provider. saveSettings() copies the raw option values into a
 * RestoreOptions event. toCacheConfig() turns the two disable flags into ContentFlags.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.validation.Validator;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.events.RestoreOptions;
import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine.Option;

public class CacheOptions {

  /**
   * Base directory that resolvePath joins relative home options onto.
   */
  private final Path currentDir;

  /**
   * Supplies image name data when --image-name is absent; validate() calls it for both the
   * presence check and the name check.
   */
  private final ImageNamesDataProvider imageNamesDataProvider;

  @Option(
      names = "--dry-run",
      description = "If set, contacts Develocity and outputs statistics about artifacts that would " +
          "have been downloaded from the Develocity Edge if the feature had been used."
  )
  public boolean dryRun;

  @Option(
      names = "--disable-artifact-cache",
      description = "Disable restoring from the Artifact Cache."
  )
  public boolean disableArtifactCache;

  @Option(
      names = "--disable-setup-cache",
      description = "Disable restoring from the Setup Cache."
  )
  public boolean disableSetupCache;

  @Option(
      names = "--gradle-home",
      paramLabel = "<path>",
      description = "Location to restore Gradle content"
  )
  @Nullable
  private Path gradleHome;

  @Option(
      names = "--maven-home",
      paramLabel = "<path>",
      description = "Location to restore Maven content"
  )
  @Nullable
  public Path mavenHome;

  @Option(
      names = "--maven-repository",
      paramLabel = "<path>",
      description = "Location to restore the Maven local repository (defaults to '<--maven-home>/repository')"
  )
  @Nullable
  public Path mavenRepository;

  @Option(
      names = "--npm-home",
      paramLabel = "<path>",
      description = "Location to restore npm content"
  )
  @Nullable
  Path npmHome;

  @Option(
      names = "--pip-home",
      paramLabel = "<path>",
      description = "Location to restore pip content"
  )
  @Nullable
  Path pipHome;

  @Option(
      names = "--sonar-home",
      paramLabel = "<path>",
      description = "Location to restore Sonar home content"
  )
  @Nullable
  Path sonarHome;

  /**
   * Picocli fills in the default P1M when the option is absent. validate() and saveSettings() rely
   * on that, because they dereference this field without a null check.
   */
  @Option(
      names = "--refresh-every-period",
      paramLabel = "<period>",
      defaultValue = "P1M",
      hidden = true,
      description = "Period in ISO-8601 format (without time component) after which the cache is refreshed, " +
          "for example 'P1M' for every month. " +
          "When --refresh-every-generation is also used, the first to trigger will be used to refresh the cache. " +
          "(default: '${DEFAULT-VALUE}')"
  )
  public Period refreshEveryPeriod;

  /**
   * Null means the option was not given. When it is set, validate() accepts only values greater
   * than zero.
   */
  @Option(
      names = "--refresh-every-generation",
      paramLabel = "<number>",
      hidden = true,
      description = "Number of generations after which the cache is refreshed (counting starts at 1). " +
          "Combines with --refresh-every-period, the first to trigger will be used to refresh the cache."
  )
  @Nullable
  public Integer refreshEveryGeneration;

  /**
   * Parsed through StorageSizeConverter. When set, validate() requires getBytes() to be above
   * zero, so a zero-size delta is rejected.
   */
  @Option(
      names = "--refresh-on-size-limit-delta",
      paramLabel = "<size>",
      hidden = true,
      converter = StorageSizeConverter.class,
      description = "Size delta (e.g. '500MiB') after which a content type is refreshed. " +
          "Triggers when current size exceeds inception size by more than this delta."
  )
  @Nullable
  public StorageSize refreshOnSizeLimitDelta;

  /**
   * The percent is a plain number, so 50 means 50% growth. The description writes %% because
   * picocli formats descriptions, and a single % would be read as a format specifier.
   */
  @Option(
      names = "--refresh-on-size-limit-percent",
      paramLabel = "<percent>",
      hidden = true,
      description = "Percentage growth (e.g. '50' for 50%%) after which a content type is refreshed. " +
          "Triggers when current size exceeds inception size by more than this percentage."
  )
  @Nullable
  public Double refreshOnSizeLimitPercent;

  @Option(
      names = "--refresh-now",
      hidden = true,
      description = "Refresh the cache unconditionally."
  )
  public boolean refreshNow;

  /**
   * Only the two dependencies are set here; the option fields are filled later, when picocli
   * parses the arguments into this instance.
   */
  public CacheOptions(Path currentDir, ImageNamesDataProvider imageNamesDataProvider) {
    this.currentDir = currentDir;
    this.imageNamesDataProvider = imageNamesDataProvider;
  }


  public Optional<Path> gradleHomePath() {
    return resolvePath(gradleHome);
  }

  public Optional<Path> mavenHomePath() {
    return resolvePath(mavenHome);
  }

  public Optional<Path> mavenRepositoryPath() {
    // An explicit --maven-repository wins. Otherwise the path falls back to the resolved Maven
    // home plus "repository": with --maven-home m and working directory /work, the result is
    // /work/m/repository. If neither option is set, the result is empty.
    return resolvePath(mavenRepository)
        .or(() -> resolvePath(mavenHome).map(home -> home.resolve("repository")));
  }

  public Optional<Path> npmHomePath() {
    return resolvePath(npmHome);
  }

  public Optional<Path> pipHomePath() {
    return resolvePath(pipHome);
  }

  public Optional<Path> sonarHomePath() {
    return resolvePath(sonarHome);
  }


  /**
   * Defaults to an empty list rather than null, so validate() and saveSettings() can call
   * isEmpty() safely when the option is never given.
   */
  @Option(
      names = "--image-name",
      paramLabel = "<name>",
      description = "Name to use when restoring this Artifact and Setup cache image " +
          "(if absent, an image name will be generated automatically for supported CI providers).\n" +
          "Can be set multiple times, in case fallback image names are needed"
  )
  public List<String> imageNames = Collections.emptyList();

  /**
   * Chains the checks on one Validator; each error message is built lazily from the current field
   * value. The period must be neither zero nor negative: P0D fails, P1M passes. Generation, size
   * delta and percent may each be absent, but if set they must be above zero. Image names must
   * come from --image-name or from provider data that is not null. Finally, the provider's data is
   * checked against its own allNames() with a callback that does nothing.
   */
  public Validator<CacheOptions> validate() {
    return Validator.of(this)
        .require(
            self -> !self.refreshEveryPeriod.isNegative() && !self.refreshEveryPeriod.isZero(),
            self -> "--refresh-every-period must be positive, but was: " + self.refreshEveryPeriod
        )
        .require(
            self -> self.refreshEveryGeneration == null || self.refreshEveryGeneration > 0,
            self -> "--refresh-every-generation must be positive, but was: " + self.refreshEveryGeneration
        )
        .require(
            self -> self.refreshOnSizeLimitDelta == null
                || self.refreshOnSizeLimitDelta.getBytes() > 0,
            self -> "--refresh-on-size-limit-delta must be positive, but was: " + self.refreshOnSizeLimitDelta
        )
        .require(
            self -> self.refreshOnSizeLimitPercent == null || self.refreshOnSizeLimitPercent > 0,
            self -> "--refresh-on-size-limit-percent must be positive, but was: " + self.refreshOnSizeLimitPercent
        )
        .require(
            self -> !this.imageNames.isEmpty() || this.imageNamesDataProvider.imageNamesData() != null,
            self -> "No --image-name has been provided, and no CI provider has been detected"
        )
        .validateValue(
            self -> this.imageNamesDataProvider.imageNamesData(), "imageNamesData",
            info -> info.checkAgainst(
                Objects.requireNonNull(this.imageNamesDataProvider.imageNamesData()).allNames(),
                (name, imageName) -> { }
            )
        );
  }

  /**
   * A null option gives an empty Optional. An absolute path is returned as is. A relative one is
   * joined onto currentDir, so "cache" with currentDir /work becomes /work/cache.
   */
  private Optional<Path> resolvePath(@Nullable Path home) {
    if (home == null) {
      return Optional.empty();
    }
    return Optional.of(
        home.isAbsolute()
            ? home
            : this.currentDir.resolve(home)
    );
  }

  /**
   * Records the options exactly as given: paths are the raw strings, not the resolved ones, and
   * unset options stay null.
   */
  public void saveSettings() {
    RestoreOptions cacheSettings = new RestoreOptions();
    // Fields are filled and committed only when the event reports that it should be committed;
    // otherwise the new RestoreOptions is simply dropped.
    if(cacheSettings.shouldCommit()) {
      cacheSettings.dryRun = this.dryRun;
      cacheSettings.artifactCacheEnabled = !this.disableArtifactCache;
      cacheSettings.setupCacheEnabled = !this.disableSetupCache;
      cacheSettings.gradleHome = this.gradleHome == null ? null : this.gradleHome.toString();
      cacheSettings.mavenHome = this.mavenHome == null ? null : this.mavenHome.toString();
      cacheSettings.mavenRepository = this.mavenRepository == null ? null : this.mavenRepository.toString();
      cacheSettings.npmHome = this.npmHome == null ? null : this.npmHome.toString();
      cacheSettings.pipHome = this.pipHome == null ? null : this.pipHome.toString();
      cacheSettings.sonarHome = this.sonarHome == null ? null : this.sonarHome.toString();
      cacheSettings.refreshNow = this.refreshNow;
      // Stored in ISO-8601 form, for example "P1M". No null check is needed because picocli
      // supplies the default.
      cacheSettings.refreshEveryPeriod = this.refreshEveryPeriod.toString();
      cacheSettings.refreshEveryGeneration = this.refreshEveryGeneration == null ? null : this.refreshEveryGeneration.toString();
      cacheSettings.refreshOnSizeLimitDelta = this.refreshOnSizeLimitDelta == null ? null : this.refreshOnSizeLimitDelta.toString();
      cacheSettings.refreshOnSizeLimitPercent = this.refreshOnSizeLimitPercent == null ? null : this.refreshOnSizeLimitPercent.toString();
      // Multiple names are joined with ", ", so [a, b] becomes "a, b". An empty list is stored as
      // null, not as an empty string.
      cacheSettings.imageNames = this.imageNames.isEmpty() ? null : String.join(", ", this.imageNames);
      cacheSettings.commit();
    }
  }

  /**
   * The first two flags mirror the inverted disable options. The last two are always false,
   * whatever the options say.
   */
  public ContentFlags toCacheConfig() {
    return new ContentFlags(
        !this.disableArtifactCache,
        !this.disableSetupCache,
        false,
        false
    );
  }

}
