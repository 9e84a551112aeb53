package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.restore.KeyEncoder;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Computes the ordered list of CLI image-name args and their resolved image names.
 */
public record ImageNames(
    List<String> cliImageNames,
    List<String> generatedImageNames,
    List<ImageMapping> imageMappings
) {

  /**
   * Contains mappings used to translate image names used in filtering to their actual image names.
   *
   * @param actualName the actual image name
   * @param lookupName the value used for filtering and as the internally referenced image name
   */
  public record ImageMapping(String actualName, String lookupName) {
  }

  private static final int CLI_IMAGE_NAME_MAX_LENGTH_PLACEHOLDER = 128;

  private static final int MAX_SAFE_NAME_LENGTH = 65;

  private static final int MAX_NAME_LENGTH = 63;

  private static final Pattern UNSAFE_CHARS = Pattern.compile("[^A-Za-z0-9_]");


  public static ImageNames fromImageName(
      @Nullable String cliArgsImageName,
      ImageNamesDataProvider imageNamesDataProvider
  ) {
    // A null image name becomes an empty list, so the provider's names are used instead.
    return create(Optional.ofNullable(cliArgsImageName).stream().toList(), imageNamesDataProvider);
  }

  public static ImageNames create(
      List<String> cliArgsImageNames,
      ImageNamesDataProvider imageNamesDataProvider
  ) {
    // generatedImageNames is empty whenever CLI names are given. Mappings come either from the CLI
    // names or from the provider names, never both.
    return new ImageNames(
        cliArgsImageNames,
        resolveNames(cliArgsImageNames, imageNamesDataProvider),
        buildMappings(cliArgsImageNames, imageNamesDataProvider)
    );
  }

  @Override
  public String toString() {
    return "CLI args image names: %s, generated image names: %s, actual image names: %s"
        .formatted(cliImageNamesText(), generatedImageNamesText(), imageMappingsText());
  }

  /**
   * Maps a lookup name (hashed) or a plain name to its actual name.
   *
   * @param usedImageName the image name to be mapped, matched by its {@link ImageNames.ImageMapping#lookupName} prefix.
   * @return the actual image name or {@code usedImageName} if no mapping is found.
   */
  public String mapToActualName(String usedImageName) {
    // Matches by prefix, so a lookup name followed by extra text still maps. If several lookup
    // names match, findAny may return any of them.
    return imageMappings.stream()
        .filter(m -> usedImageName.startsWith(m.lookupName))
        .findAny()
        .map(m -> m.actualName)
        .orElse(usedImageName);
  }

  public String cliImageNamesText() {
    return "[%s]".formatted(String.join(", ", cliImageNames));
  }

  public String generatedImageNamesText() {
    return "[%s]".formatted(String.join(", ", generatedImageNames));
  }

  public String imageMappingsText() {
    return imageMappings.stream()
        .map(m -> "%s (%s)".formatted(m.actualName, m.lookupName))
        .collect(Collectors.joining(", ", "[", "]"));
  }

  private static List<ImageMapping> buildMappings(
      List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider
  ) {
    return hasNoCliArgs(cliArgsImageNames)
        ? providerMappings(imageNamesDataProvider)
        : hashedMappings(cliArgsImageNames);
  }

  private static boolean hasNoCliArgs(List<String> cliArgsImageNames) {
    return cliArgsImageNames.isEmpty();
  }

  private static List<String> resolveNames(
      List<String> cliArgsImageNames, ImageNamesDataProvider imageNamesDataProvider
  ) {
    return hasNoCliArgs(cliArgsImageNames)
        ? providerNames(imageNamesDataProvider)
        : Collections.emptyList();
  }

  private static List<String> providerNames(ImageNamesDataProvider imageNamesDataProvider) {
    // Throws NullPointerException when no image names data exists. This is reached only when no
    // CLI names were given.
    var imageNamesData = Objects.requireNonNull(imageNamesDataProvider.imageNamesData());

    var primaryName = joinNames(imageNamesData.primaryNames());

    if (!imageNamesDataProvider.hasFallback()) {
      return List.of(primaryName);
    }

    var fallbackName = joinNames(imageNamesData.fallbackNames());
    // Equal primary and fallback names collapse into one entry, so the result always holds one or
    // two distinct names.
    if (primaryName.equals(fallbackName)) {
      return List.of(primaryName);
    }

    // primaryName and fallbackName are distinct, return both
    return List.of(primaryName, fallbackName);
  }

  private static List<ImageMapping> providerMappings(ImageNamesDataProvider imageNamesDataProvider) {
    return providerNames(imageNamesDataProvider).stream()
        .map(name -> new ImageMapping(name, hashName(name)))
        .toList();
  }

  /**
   * For example, ["a", "b"] becomes "a~b".
   */
  private static String joinNames(List<String> parts) {
    return String.join("~", parts);
  }

  private static List<ImageMapping> hashedMappings(List<String> cliArgsImageNames) {
    return cliArgsImageNames.stream()
        .map(actualImageName -> {
          // A name is its own lookup name only if it has just letters, digits or underscores and
          // at most 63 characters. For example, "main_build" is kept and "feature/x" is hashed.
          if (!UNSAFE_CHARS.matcher(actualImageName).find() &&
              actualImageName.length() <= MAX_NAME_LENGTH) {
            return new ImageMapping(actualImageName, actualImageName);
          }
          // names with unsafe characters or too long are replaced by their hash
          var hash = hashName(actualImageName);
          return new ImageMapping(actualImageName, hash);
        }).toList();
  }

  /**
   * SHA-256 of the name, encoded with KeyEncoder. The same name always yields the same lookup
   * name.
   */
  static String hashName(String name) {
    var digest = DigestUtils.getSha256Digest();
    return KeyEncoder.encode(DigestUtils.updateDigest(digest, name).digest());
  }
}
