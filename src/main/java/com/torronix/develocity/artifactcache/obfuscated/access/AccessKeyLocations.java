/*
 * Implements the locations returned by the AccessKeyLocation factories: an empty fallback, file
 * and environment-variable locations that parse through AccessKeyParser and reuse their last
 * result until the input changes, a constant-string location parsed on every call, and an
 * HTTP-signature location. Parse and read errors come back as LocationResult failures rather than
 * exceptions; AccessKeyLocation.getRegistry turns them into exceptions. File locations are shared
 * through a static FileLocationCache, so callers asking for the same file share one cached result.
 */
package com.torronix.develocity.artifactcache.obfuscated.access;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.client.ServerSettings;
import com.torronix.develocity.artifactcache.obfuscated.signature.HttpSignatures;
import com.torronix.develocity.artifactcache.obfuscated.time.WallClock;

final class AccessKeyLocations {

    private AccessKeyLocations() {}

    /**
     * Package-visible so AccessKeyLocation.resolve can log the location it picked.
     */
    final static Logger LOG = LoggerFactory.getLogger(AccessKeyLocations.class);

    /**
     * Provides no access key
     */
    final static AccessKeyLocation EMPTY = new EmptyLocation();

    /**
     * Used as the fallback in resolve; it reports itself available and yields the empty registry,
     * so getRegistry on it returns no keys instead of failing.
     */
    private static final class EmptyLocation implements AccessKeyLocation {
        private final LocationResult parseResult = LocationResult.success(AccessKeyRegistry.EMPTY);

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public LocationResult getParseResult() {
            return parseResult;
        }

        @Override
        public String toString() {
            return "EmptyAccessKeyLocation";
        }
    }

    abstract static class AbstractFileLocation implements AccessKeyLocation.AccessKeyFileLocation {

        /**
         * Static, so every create call in the process shares it, and each file gets one instance
         * with one parse cache.
         */
        private static final FileLocationCache CACHE = new FileLocationCache();

        static AccessKeyFileLocation create(File file) {
            // The deprecated flag is always false here; the cache key includes it, so an entry for
            // the same file stored with true would be a separate instance.
            return CACHE.getOrCreate(file, false, () -> new FileLocation(file));
        }

        protected final File file;
        /**
         * Only meaningful once cachedResult is non-null; its initial 0 is never compared on its
         * own.
         */
        private long lastFingerprint;

        @Nullable
        private LocationResult cachedResult;

        private AbstractFileLocation(File file) {
            this.file = file;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public boolean isAvailable() {
            return file.exists();
        }

        /**
         * Reparsing depends only on this hash; an edit that leaves existence, modification time
         * and length all unchanged keeps the cached result.
         */
        private long computeFingerprint() {
            return Objects.hash(file.exists(), file.lastModified(), file.length());
        }

        @Override
        public LocationResult getParseResult() {
            // Taken before reading, so if the file changes during the read, the stored fingerprint
            // is stale and the next call parses again.
            long fingerprint = computeFingerprint();

            LocationResult parseResult;
            // The first call always parses. Failures are cached like successes, so a malformed
            // file returns the same failure until its fingerprint changes.
            if (cachedResult == null || lastFingerprint != fingerprint) {
                parseResult = parseFile();
                lastFingerprint = fingerprint;
                cachedResult = parseResult;
            }
            else {
                parseResult = cachedResult;
            }

            return parseResult;
        }

        private LocationResult parseFile() {
            // A missing file is not an error and yields the empty registry, matching isAvailable
            // returning false.
            if (!file.exists()) {
                return LocationResult.success(AccessKeyRegistry.EMPTY);
            }

            // ISO-8859-1 maps every byte to one char, so decoding itself never fails; only the
            // stream or the parser can raise IOException.
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.ISO_8859_1)) {
                AccessKeyParser.ParseResult parsed = AccessKeyParser.parse(reader);
                if (parsed.isError()) {
                    // The failure keeps this location so toException can name the file's absolute
                    // path.
                    return LocationResult.failure(LocationResult.ParseFailure.ofParseError(this, parsed.getParseError()));
                }
                return LocationResult.success(parsed.getRegistry());
            }
            catch (IOException e) {
                // toException casts the location to AccessKeyFileLocation for the path in this
                // case, which holds because only this class creates I/O failures.
                return LocationResult.failure(LocationResult.ParseFailure.ofIoError(this, e));
            }
        }

    }

    static final class FileLocation extends AbstractFileLocation {
        private FileLocation(File file) {
            super(file);
        }

        @Override
        public String toString() {
            // isAvailable hits the file system, so each logging of this location checks whether
            // the file exists.
            return "FileAccessKeyLocation{" +
                "file=" + file +
                ", exists=" + isAvailable() +
                '}';
        }
    }

    static abstract class AbstractEnvVarLocation implements AccessKeyLocation.EnvVarAccessKeyLocation {
        protected final String envVarName;

        @Nullable
        private String lastValue;

        @Nullable
        private LocationResult cachedResult;

        AbstractEnvVarLocation(String envVarName) {
            this.envVarName = envVarName;
        }

        @Override
        public String getEnvVarName() {
            return envVarName;
        }

        @Override
        public boolean isAvailable() {
            // A variable set to an empty or blank string counts as available but parses to the
            // empty registry, so resolve picks it and stops before any later location, such as a
            // keys file.
            return System.getenv(envVarName) != null;
        }

        @Override
        public LocationResult getParseResult() {
            // Initial lastValue is null, so for an unset variable the null cachedResult is what
            // forces the first parse.
            String previousValue = lastValue;
            String value = System.getenv(envVarName);

            LocationResult parseResult;
            // Objects.equals treats two nulls as equal, so an unset variable that stays unset
            // keeps using the cached empty result.
            if (cachedResult == null || !Objects.equals(previousValue, value)) {
                parseResult = parseValue(value);
                lastValue = value;
                cachedResult = parseResult;
            }
            else {
                parseResult = cachedResult;
            }

            return parseResult;
        }

        private LocationResult parseValue(@Nullable String envVarValue) {
            if (envVarValue == null) {
                return LocationResult.success(AccessKeyRegistry.EMPTY);
            }

            AccessKeyParser.ParseResult parsed = AccessKeyParser.parse(envVarValue);
            if (parsed.isError()) {
                return LocationResult.failure(LocationResult.ParseFailure.ofParseError(this, parsed.getParseError()));
            }

            return LocationResult.success(parsed.getRegistry());
        }

    }

    static final class EnvVarLocation extends AbstractEnvVarLocation {

        EnvVarLocation(String envVarName) {
            super(envVarName);
        }

        @Override
        public String toString() {
            // Prints only the variable's name, never its value, so logs do not show keys.
            return "EnvVarVarAccessKeyLocation{" +
                "envVarName='" + envVarName + '\'' +
                ", exists=" + isAvailable() +
                '}';
        }

    }

    /**
     * Unlike the file and env-var locations it keeps no cache: getParseResult parses the string
     * again on every call.
     */
    static final class ConstantLocation implements AccessKeyLocation {

        @Nullable
        private final String value;

        ConstantLocation(@Nullable String value) {
            this.value = value;
        }

        @Override
        public boolean isAvailable() {
            return value != null;
        }

        @Override
        public LocationResult getParseResult() {
            if (!isAvailable()) {
                return LocationResult.success(AccessKeyRegistry.EMPTY);
            }

            // Uses the single-string format, semicolon-separated host=key pairs.
            AccessKeyParser.ParseResult parsed = AccessKeyParser.parse(value);
            if (parsed.isError()) {
                return LocationResult.failure(LocationResult.ParseFailure.ofParseError(this, parsed.getParseError()));
            }

            return LocationResult.success(parsed.getRegistry());
        }

        @Override
        public String toString() {
            // The value holds access keys, so it is not printed
            return "ConstantAccessKeyLocation{" +
                "value='" + (value == null ? null : "<redacted>") + '\'' +
                ", exists=" + isAvailable() +
                '}';
        }

    }

    static final class HttpSignatureLocation implements AccessKeyLocation {
        private final Supplier<ServerSettings> connectionSpecSupplier;
        private final WallClock clock;

        HttpSignatureLocation(Supplier<ServerSettings> connectionSpecSupplier, WallClock clock) {
            this.connectionSpecSupplier = connectionSpecSupplier;
            this.clock = clock;
        }

        @Override
        public boolean isAvailable() {
            // Availability depends only on signature support, not on the supplier or on the server
            // settings it returns.
            return HttpSignatures.isSupported();
        }

        @Override
        public LocationResult getParseResult() {
            // Rechecked so that calling it on an unavailable location still yields the empty
            // registry instead of connection keys.
            if (!HttpSignatures.isSupported()) {
                return LocationResult.success(AccessKeyRegistry.EMPTY);
            }
            // The supplier is handed on without being called here, and a new ConnectionAccessKeys
            // is built on each call.
            return LocationResult.success(new ConnectionAccessKeys(connectionSpecSupplier, clock));
        }

        @Override
        public String toString() {
            return "HttpSignatureAccessKeyLocation";
        }
    }
}
