/*
 * Implements ArtifactCache on a local directory split into staging, store and restore
 * subdirectories, which the constructor creates. Uploads write encoded manifests and moved
 * archives into the store under names from CacheFileNames. Lookups pick the newest manifest file
 * for the first listed name that has one, and downloads extract a stored archive into the
 * destination. Uploads and restores report sizes or outcomes to the given StoreEntry or
 * RestoreOperation observer. Futures come back already complete for uploads and size queries, but
 * manifest lookup and artifact extraction run asynchronously.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.exception.Exceptions;
import com.torronix.develocity.artifactcache.obfuscated.stats.RestoreOperationRecorder.RestoreOperation;
import com.torronix.develocity.artifactcache.obfuscated.stats.StoreOperation.StoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.connection2.ConnectedEdge;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Filesystem-based cache store implementation. Keeps artifacts and manifests as files in a local
 * cache directory.
 */
class FileSystemCacheStore implements ArtifactCache {

  /** Staging area for archives before they are moved into the store. */
  private final Path stagingDir;
  /** Store holding the artifact and manifest files. */
  private final Path storeDir;
  /** Restore area for temporary files. */
  private final Path restoreDir;

  /**
   * Creates all three subdirectories up front, so later writes, moves and listings can assume they
   * exist; createDirectories does nothing for a directory that is already there.
   */
  FileSystemCacheStore(Path cacheDirectory) {
    this.stagingDir = cacheDirectory.resolve("staging");
    this.storeDir = cacheDirectory.resolve("store");
    this.restoreDir = cacheDirectory.resolve("restore");
    Exceptions.runUnchecked(
        () -> {
          Files.createDirectories(stagingDir);
          Files.createDirectories(storeDir);
          Files.createDirectories(restoreDir);
        });
  }

  @Override
  public Optional<ConnectedEdge> findCacheConfig() {
    // FS cache has no remote connection - no connected edge configuration
    return Optional.empty();
  }

  @Override
  public CompletableFuture<CacheFlags> fetchFlags() {
    // No remote flags in filesystem cache - both flags are always set
    return CompletableFuture.completedFuture(new CacheFlags(true, true));
  }

  /**
   * Only keys whose archive file exists get an entry, so a missing key is absent from the map
   * rather than mapped to zero. A key listed twice makes Collectors.toMap throw
   * IllegalStateException.
   */
  @Override
  public CompletableFuture<ArtifactSizes> fetchSizes(List<String> cacheKeys) {
    // FileSystemCacheStore does not report connection status since there is none
    Map<String, Long> result =
        cacheKeys.stream()
            .filter(this::hasEntry)
            .collect(Collectors.toMap(key -> key, this::entrySize));
    return CompletableFuture.completedFuture(new ArtifactSizes(result, Optional.empty()));
  }

  private boolean hasEntry(String key) {
    return Files.exists(storeDir.resolve(CacheFileNames.artifactFileName(key)));
  }

  /**
   * Takes the size of the stored archive file; an IOException is rethrown unchecked, which makes
   * fetchSizes throw instead of returning a future.
   */
  private long entrySize(String key) {
    try {
      return Files.size(storeDir.resolve(CacheFileNames.artifactFileName(key)));
    } catch (IOException e) {
      throw Exceptions.unchecked(e);
    }
  }

  /**
   * The manifest is encoded through ManifestCodec before writing, so the size recorded on the
   * observer is the encoded byte count, not the JSON length. The write happens on the calling
   * thread.
   */
  @Override
  public CompletableFuture<Boolean> uploadReference(
      String cacheKey, String content, StoreEntry storeObserver) {
    byte[] encoded = ManifestCodec.encode(content);
    writeManifest(cacheKey, encoded);
    storeObserver.markStored(encoded.length);

    return CompletableFuture.completedFuture(true);
  }

  /**
   * Files.write with no options creates or truncates, so writing the same key again replaces the
   * earlier manifest.
   */
  private void writeManifest(String manifestKey, byte[] manifestContent) {
    Path manifestFile = storeDir.resolve(CacheFileNames.manifestFileName(manifestKey));
    Exceptions.callUnchecked(() -> Files.write(manifestFile, manifestContent));
  }

  /**
   * The archive is moved, not copied, so contentFile no longer exists afterwards; with no copy
   * options Files.move fails if an archive for this key is already stored. The recorded size is
   * the contentLength passed in, not a measured one.
   */
  @Override
  public CompletableFuture<Boolean> uploadArtifact(
      ElementType elementType,
      String cacheKey,
      Path contentFile,
      long contentLength,
      StoreEntry storeObserver) {
    Path targetFile = storeDir.resolve(CacheFileNames.artifactFileName(cacheKey));
    Exceptions.callUnchecked(() -> Files.move(contentFile, targetFile));
    storeObserver.markStored(contentLength);
    return CompletableFuture.completedFuture(true);
  }

  /**
   * Finds the most recently modified manifest file in the store whose name is
   * {@code <manifestName>-<hash>.json}. The hash holds no dash, so another name that starts with
   * {@code <manifestName>-} does not match.
   */
  private Optional<Path> findLatestManifestFile(String manifestName) {
    // The leading .*[/\\\\] part requires the name to begin right after a directory separator, so
    // for the name app a file myapp-1f.json is not picked; Pattern.quote keeps regex characters in
    // the name literal.
    PathMatcher matcher =
        FileSystems.getDefault().getPathMatcher("regex:.*[/\\\\]" + Pattern.quote(manifestName) + "-[^-/\\\\]*\\.json");

    // Lists only the top level of the store, and the comparator reads modification times again on
    // each comparison.
    try (Stream<Path> files = Files.list(storeDir)) {
      return files
          .filter(matcher::matches)
          .max(
              (p1, p2) ->
                  Exceptions.callUnchecked(
                      () ->
                          Files.getLastModifiedTime(p1).compareTo(Files.getLastModifiedTime(p2))));
    } catch (IOException e) {
      throw Exceptions.unchecked(e);
    }
  }

  @Override
  public CompletableFuture<Optional<ArtifactRef>> findMatchingKey(
      List<String> manifestNames, RestoreOperation restoreObserver) {
    // Runs on the common ForkJoinPool because no executor is passed. Names are tried in list
    // order, and the first name with any matching file wins, even if a later name has a newer
    // file.
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            Optional<Path> matchingFile =
                manifestNames.stream()
                    .map(this::findLatestManifestFile)
                    .flatMap(Optional::stream)
                    .findFirst();

            if (matchingFile.isEmpty()) {
              restoreObserver.markNotFound();
              return Optional.empty();
            }

            // The restored size is recorded from the raw file bytes before decoding. A
            // ManifestCodecException from decode is not among the caught types, so it completes
            // the future exceptionally.
            byte[] encodedContent = Files.readAllBytes(matchingFile.get());
            restoreObserver.markRestored(encodedContent.length);
            String manifestJson = ManifestCodec.decode(encodedContent);

            // Extract the manifest key from the file name by removing .json suffix
            String fileName = matchingFile.get().getFileName().toString();
            // For example, a file named app-1f2e.json gives the key app-1f2e.
            String manifestKey = fileName.substring(0, fileName.length() - ".json".length());

            return Optional.of(new ArtifactRef(manifestKey, manifestJson));
          } catch (IOException | UncheckedIOException e) {
            // Checked read failures and unchecked ones from the file lookup are both reported as
            // failures and return an empty result, so only the observer tells them apart from a
            // miss.
            restoreObserver.markFailed(e.getMessage(), e);
            return Optional.empty();
          }
        });
  }

  @Override
  public CompletableFuture<Boolean> downloadArtifact(
      String cacheKey,
      Path destination,
      RestoreOperation restoreObserver,
      String debugRelativePath,
      Executor extractionExecutor) {
    // Runs on extractionExecutor. The stored archive is streamed into ArchiveExtractor, and the
    // size recorded on success is the archive file size, not the extracted size; a missing archive
    // is reported as not found and yields false.
    return CompletableFuture.supplyAsync(
        () -> {
          Path sourceFile = storeDir.resolve(CacheFileNames.artifactFileName(cacheKey));

          if (Files.exists(sourceFile)) {
            try (InputStream input = Files.newInputStream(sourceFile)) {
              ArchiveExtractor.extract(input, destination, debugRelativePath);
              restoreObserver.markRestored(Files.size(sourceFile));
              return true;
            } catch (IOException e) {
              restoreObserver.markFailed(e.getMessage(), e);
              return false;
            }
          }

          restoreObserver.markNotFound();
          return false;
        },
        extractionExecutor);
  }

  /**
   * contentRoot is ignored: every archive name resolves into the shared staging directory, so two
   * callers using the same name get the same path.
   */
  @Override
  public Path resolveCachePath(Path contentRoot, String archiveName) {
    return stagingDir.resolve(archiveName);
  }

  /**
   * contentRoot is ignored here too; subPath resolves against the restore directory.
   */
  @Override
  public Path resolveTempPath(Path contentRoot, String subPath) {
    return restoreDir.resolve(subPath);
  }

  /**
   * Returns the same file in the restore directory, whatever contentRoot is.
   */
  @Override
  public Path resolveBaseDir(Path contentRoot) {
    return restoreDir.resolve("artifact-cache-image.bin");
  }

  /**
   * There is nothing to release, since no connections or open streams are held between calls.
   */
  @Override
  public void close() {}
}
