package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.functional.Either;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

/**
 * Describes the location of access keys.
 */
public interface AccessKeyLocation {

    String ENV_VAR_NAME = "DEVELOCITY_ACCESS_KEY";

    /**
     * Returns the first configured {@link AccessKeyLocation} based on the provided priority.
     * If none of the configured {@link AccessKeyLocation}s define access keys, {@link AccessKeyLocations#EMPTY} is returned.
     */
    static AccessKeyLocation resolve(List<AccessKeyLocation> locations) {
        return resolve(locations.stream());
    }

    /**
     * Returns the first configured {@link AccessKeyLocation} based on the provided priority.
     * If none of the configured {@link AccessKeyLocation}s define access keys, {@link AccessKeyLocations#EMPTY} is returned.
     */
    static AccessKeyLocation resolve(AccessKeyLocation... locations) {
        return resolve(Arrays.stream(locations));
    }

    /**
     * Returns the first configured {@link AccessKeyLocation} based on the provided priority.
     * If none of the configured {@link AccessKeyLocation}s define access keys, {@link AccessKeyLocations#EMPTY} is returned.
     */
    static AccessKeyLocation resolve(Stream<AccessKeyLocation> locations) {
        // List order is priority. The first location whose isAvailable is true wins, even if its
        // contents later fail to parse. EMPTY is always available, so the result is never null.
        AccessKeyLocation location = locations
            .filter(AccessKeyLocation::isAvailable)
            .findFirst()
            .orElse(AccessKeyLocations.EMPTY);

        AccessKeyLocations.LOG.debug("Resolved access key location: {}", location);
        return location;
    }

    static File getKeysFile(File directory) {
        return new File(directory, "keys.properties");
    }

    static EnvVarAccessKeyLocation fromEnvironment() {
        return new AccessKeyLocations.EnvVarLocation(ENV_VAR_NAME);
    }

    static AccessKeyFileLocation fromDirectory(File storageDirectory) {
        return fromFile(getKeysFile(storageDirectory));
    }

    static AccessKeyFileLocation fromFile(File file) {
        // Goes through a shared cache, so repeated calls for the same canonical file return one
        // instance and share its parse cache.
        return AccessKeyLocations.AbstractFileLocation.create(file);
    }

    /**
     * A null value makes the location unavailable. An empty or blank string is available but
     * yields no keys.
     */
    static AccessKeyLocation fromConstant(@Nullable String value) {
        return new AccessKeyLocations.ConstantLocation(value);
    }

    static AccessKeyLocation fromHttpSignature(Supplier<ServerSettings> connectionSpecSupplier, WallClock clock) {
        return new AccessKeyLocations.HttpSignatureLocation(connectionSpecSupplier, clock);
    }

    /**
     * Indicates whether a location provides access keys.
     * <p>
     * For example, a location may not provide access keys if the associated environment variable is not set.
     * </p>
     *
     * @return {@code true} if the location provides access keys, {@code false} otherwise
     */
    boolean isAvailable();

    /**
     * Parses the provided access keys from the location
     * <p>
     * It's valid for the location to not provide any access key.
     * </p>
     */
    LocationResult getParseResult();

    /**
     * Unlike LocationResult.getRegistry, a failed parse surfaces here directly as the
     * AccessKeyException built by ParseFailure.toException.
     */
    default AccessKeyRegistry getRegistry() {
        LocationResult parseResult = getParseResult();
        if (parseResult.isFailure()) {
            throw parseResult.getFailure().toException();
        }
        return parseResult.getRegistry();
    }

    interface EnvVarAccessKeyLocation extends AccessKeyLocation {
        String getEnvVarName();
    }

    interface AccessKeyFileLocation extends AccessKeyLocation {
        File getFile();
    }

    /**
     * Holds either a registry (left) or a parse failure (right), never both.
     */
    final class LocationResult {

        private final Either<AccessKeyRegistry, ParseFailure> result;

        private LocationResult(Either<AccessKeyRegistry, ParseFailure> parseResult) {
            this.result = parseResult;
        }

        public static LocationResult success(AccessKeyRegistry accessKeyRegistry) {
            return new LocationResult(Either.left(accessKeyRegistry));
        }

        public static LocationResult failure(ParseFailure failure) {
            return new LocationResult(Either.right(failure));
        }

        public boolean isFailure() {
            return result.isRight();
        }

        public ParseFailure getFailure() {
            if (!isFailure()) {
                throw new IllegalStateException("No failure present");
            }
            return Objects.requireNonNull(result.getRight());
        }

        public AccessKeyRegistry getRegistry() {
            if (isFailure()) {
                // Keeps the failure's own exception as the cause, so its message is not lost.
                throw new IllegalStateException("Failed to parse access key", result.getRight().toException());
            }
            return Objects.requireNonNull(result.getLeft());
        }

        public static final class ParseFailure {

            private final AccessKeyLocation location;
            @Nullable
            private final String parseError;
            @Nullable
            private final IOException ioException;

            private ParseFailure(AccessKeyLocation location, @Nullable String parseError, @Nullable IOException ioException) {
                this.location = location;
                this.parseError = parseError;
                this.ioException = ioException;
            }

            static ParseFailure ofParseError(AccessKeyLocation location, String parseError) {
                return new ParseFailure(location, parseError, null);
            }

            static ParseFailure ofIoError(AccessKeyLocation location, IOException ioException) {
                return new ParseFailure(location, null, ioException);
            }

            /**
             * Picks the message by location kind. An I/O error is only ever recorded by file
             * locations, which this cast depends on.
             */
            public RuntimeException toException() {
                if (ioException != null) {
                    //noinspection ConstantConditions
                    File file = ((AccessKeyFileLocation) location).getFile();
                    return new AccessKeyException("Failed to read Develocity access key file: " + file.getAbsolutePath(), ioException);
                }

                if (location instanceof EnvVarAccessKeyLocation) {
                    String envVarName = ((EnvVarAccessKeyLocation) location).getEnvVarName();
                    return new AccessKeyException("Failed to parse " + envVarName + " environment variable: " + parseError + ".");
                }

                if (location instanceof AccessKeyFileLocation) {
                    File file = ((AccessKeyFileLocation) location).getFile();
                    return new AccessKeyException("Failed to parse " + file.getAbsolutePath() + ": " + parseError + ".");
                }

                // Other locations name themselves through toString; ConstantLocation redacts its
                // value there.
                return new AccessKeyException("Failed to parse " + location + ": " + parseError + ".");
            }
        }

    }

}
