/*
 * Works out, for each build tool picked on the command line, the directory where that tool keeps
 * its cache, using environment variables, JVM system properties and fixed per-platform defaults.
 * detect subtracts the --no-autodetect set from the --autodetect set and passes the result to
 * detectLocations, which builds one supplier per tool and wraps them in a CacheLocations. A
 * disabled tool gets a supplier that yields an empty Optional. An enabled tool's lookup lambda is
 * handed to LazySupplier.of and logs where its answer came from. The Maven repository supplier
 * reads the Maven home supplier first, so the repository is found relative to that home.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.function.LazySupplier;
import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.RootType;
import com.torronix.enterprise.cli.CliContext;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import picocli.CommandLine.Option;

public class AutodetectOptions {

    /**
     * Picocli splits a comma-separated value such as maven,npm into separate Tool entries.
     */
    @Option(names = "--autodetect", paramLabel = "<tool>", description = "Specifies which build tool to autodetect and cache for. Defaults to all values. Valid values: ${COMPLETION-CANDIDATES}", split = ",")
    public Set<Tool> enabledTools = EnumSet.allOf(Tool.class);

    /**
     * Empty by default, so nothing is excluded unless the option is given.
     */
    @Option(names = "--no-autodetect", paramLabel = "<tool>", description = "Specifies which build tool to exclude from autodetection. Valid values: ${COMPLETION-CANDIDATES}", split = ",")
    public Set<Tool> disabledTools = EnumSet.noneOf(Tool.class);

    /**
     * Copies the enabled set so removeAll leaves the option field untouched; for example, enabled
     * {MAVEN, GRADLE, NPM} with disabled {NPM} gives {MAVEN, GRADLE}.
     */
    public Set<Tool> effectiveTools() {
        EnumSet<Tool> result = EnumSet.copyOf(enabledTools);
        result.removeAll(disabledTools);

        return result;
    }

    public CacheLocations detect(CliContext ctx, ConsoleLogger logger) {
        return detectLocations(ctx.properties, ctx.environment, logger, effectiveTools());
    }

    static CacheLocations detectLocations(Properties properties, Map<String, String> env, ConsoleLogger logger, Set<Tool> enabledTools) {
        // The user.home property must be present; userHome calls toString on its value, which
        // throws NullPointerException when the property is missing.
        Path userHome = userHome(properties);

        Supplier<Optional<Path>> gradleUserHome = ifEnabled(enabledTools.contains(Tool.GRADLE), () -> gradleHome(env, userHome, logger));
        Supplier<Optional<Path>> npmHome = ifEnabled(enabledTools.contains(Tool.NPM), () -> npmCache(env, userHome, OsInfo.of(properties), logger));
        Supplier<Optional<Path>> mavenHome = ifEnabled(enabledTools.contains(Tool.MAVEN), () -> mavenHome(userHome, logger));
        Supplier<Optional<Path>> pipHome = ifEnabled(enabledTools.contains(Tool.PIP), () -> pipCache(env, properties, userHome, logger));

        // flatMap skips the settings.xml lookup whenever the Maven home supplier yields empty, so
        // the repository is only resolved beneath a known home.
        return CacheLocations.of(
            enabledTools,
            gradleUserHome,
            mavenHome,
            ifEnabled(enabledTools.contains(Tool.MAVEN), () -> mavenHome.get().flatMap(home -> mavenRepository(env, properties, home, logger))),
            npmHome,
            pipHome,
            ifEnabled(enabledTools.contains(Tool.SONAR), () -> sonarHome(env, userHome, logger))
        );
    }

    // Disabled tools always resolve to an empty location
    private static Supplier<Optional<Path>> ifEnabled(boolean toolEnabled, Supplier<Optional<Path>> supplier) {
        // When a tool is disabled, Optional::empty itself is the supplier, so that tool's lookup
        // lambda is never invoked.
        return toolEnabled ? LazySupplier.of(supplier) : Optional::empty;
    }

    /**
     * GRADLE_USER_HOME wins when set; otherwise the location is <user.home>/.gradle.
     */
    private static Optional<Path> gradleHome(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        return resolveLocation(env, "GRADLE_USER_HOME", userHome.resolve(".gradle"), "Gradle", RootType.ToolRootType.GRADLE_USER_HOME, logger);
    }

    /**
     * No environment variable is consulted here, so an enabled Maven tool always gets
     * <user.home>/.m2.
     */
    private static Optional<Path> mavenHome(Path userHome, ConsoleLogger logger) {
        Path path = userHome.resolve(".m2");
        logger.printFormat("Autodetect (Maven): Resolved %s to %s (via default location)", RootType.ToolRootType.MAVEN_M2.getDisplayName(), path);
        return Optional.of(path);
    }

    /**
     * settings.xml in the Maven home is tried first; if it yields nothing, the fallback is
     * <home>/repository, e.g. /home/u/.m2 becomes /home/u/.m2/repository.
     */
    private static Optional<Path> mavenRepository(Map<String, String> env, Properties p, Path mavenHome, ConsoleLogger logger) {
        Optional<Path> location = MavenSettingsLocator.locate(mavenHome.resolve("settings.xml"), logger, env, p);
        if (location.isPresent()) {
            logger.printFormat("Autodetect (Maven): Resolved %s to %s (via settings.xml)", RootType.ToolRootType.MAVEN_REPOSITORY.getDisplayName(), location.get());
            return location;
        }

        Path path = mavenHome.resolve("repository");
        logger.printFormat("Autodetect (Maven): Resolved %s to %s (via default location)", RootType.ToolRootType.MAVEN_REPOSITORY.getDisplayName(), path);
        return Optional.of(path);
    }

    /**
     * SONAR_USER_HOME wins when set; otherwise the location is <user.home>/.sonar.
     */
    private static Optional<Path> sonarHome(Map<String, String> env, Path userHome, ConsoleLogger logger) {
        return resolveLocation(env, "SONAR_USER_HOME", userHome.resolve(".sonar"), "Sonar", RootType.ToolRootType.SONAR, logger);
    }

    private static Optional<Path> npmCache(Map<String, String> env, Path userHome, OsInfo os, ConsoleLogger logger) {
        // NPM_CONFIG_CACHE overrides the platform default, which is computed before the variable
        // is checked.
        return resolveLocation(env, "NPM_CONFIG_CACHE", npmCacheDir(env, userHome, os), "npm", RootType.ToolRootType.NPM_CACHE, logger);
    }

    private static Optional<Path> pipCache(Map<String, String> env, Properties p, Path userHome, ConsoleLogger logger) {
        // PIP_CACHE_DIR overrides the platform default, which is computed even when the variable
        // is set.
        return resolveLocation(env, "PIP_CACHE_DIR", pipCacheDir(env, p, userHome), "pip", RootType.ToolRootType.PIP_CACHE, logger);
    }

    /**
     * There are three outcomes: an unset or blank variable gives the default, an unparsable value
     * gives empty with a warning, and any other value is used as given. For example, PIP_CACHE_DIR
     * set to spaces counts as blank, so the default is used.
     */
    private static Optional<Path> resolveLocation(Map<String, String> env, String envName, Path defaultLocation, String displayName, RootType.ToolRootType contentRootType, ConsoleLogger logger) {
        String resolvedPath = env.get(envName);
        if (resolvedPath == null || resolvedPath.isBlank()) {
            logger.printFormat("Autodetect (" + displayName + "): Resolved %s to %s (via default location)", contentRootType.getDisplayName(), defaultLocation);
            return Optional.of(defaultLocation);
        }

        Path path;
        try {
            // Path.of throws InvalidPathException for strings the default file system rejects,
            // such as one holding a NUL character.
            path = Path.of(resolvedPath);
        } catch (InvalidPathException ignored) {
            logger.warnFormat("Autodetect (" + displayName + "): Aborted, environment variable '" + envName + "' is defined but is not a valid path: %s", resolvedPath);
            // An invalid value does not fall back to the default, so this tool ends up with no
            // location.
            return Optional.empty();
        }

        logger.printFormat("Autodetect (" + displayName + "): Resolved %s to %s (via '" + envName + "')", contentRootType.getDisplayName(), path);
        return Optional.of(path);
    }

    /**
     * On Windows the cache is %LOCALAPPDATA%/npm-cache, falling back to <user.home>/.npm when
     * LOCALAPPDATA is unset, blank or invalid; every other OS uses <user.home>/.npm.
     */
    private static Path npmCacheDir(Map<String, String> env, Path userHome, OsInfo os) {
        if (os.isWindows()) {
            return pathFromValue(env.get("LOCALAPPDATA"))
                .map(dir -> dir.resolve("npm-cache"))
                .orElseGet(() -> userHome.resolve(".npm"));
        }

        return userHome.resolve(".npm");
    }

    private static Path pipCacheDir(Map<String, String> env, Properties p, Path userHome) {
        // operatingSystemName folds every OS name into one of these three labels, so the default
        // branch covers all names other than windows and osx.
        return switch (operatingSystemName(p)) {
            case "windows" -> windowsPipCache(env, userHome);
            case "osx" -> userHome.resolve("Library/Caches/pip");
            default -> linuxPipCache(env, userHome);
        };
    }

    private static Path windowsPipCache(Map<String, String> env, Path userHome) {
        return pathFromValue(env.get("LOCALAPPDATA"))
            .orElseGet(() -> userHome.resolve("AppData/Local"))
            .resolve("pip/Cache");
    }

    /**
     * With XDG_CACHE_HOME=/var/cache the result is /var/cache/pip; without it the result is
     * <user.home>/.cache/pip.
     */
    private static Path linuxPipCache(Map<String, String> env, Path userHome) {
        return pathFromValue(env.get("XDG_CACHE_HOME"))
            .map(xdgCacheDir -> xdgCacheDir.resolve("pip"))
            .orElseGet(() -> userHome.resolve(".cache/pip"));
    }

    /**
     * Unlike resolveLocation, an invalid value is dropped without a warning, so callers quietly
     * use their fallback.
     */
    private static Optional<Path> pathFromValue(String envValue) {
        if (envValue == null || envValue.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(Path.of(envValue));
        } catch (InvalidPathException ignored) {
            return Optional.empty();
        }
    }

    private static String operatingSystemName(Properties p) {
        String name = OsInfo.of(p).osName();
        // Any OS name other than windows or osx is treated as linux.
        return (name.equals("windows") || name.equals("osx")) ? name : "linux";
    }

    private static Path userHome(Properties p) {
        return Path.of(p.get("user.home").toString());
    }

    /**
     * Picocli fills the ${COMPLETION-CANDIDATES} in the option descriptions with these constant
     * names.
     */
    public enum Tool {
        MAVEN,
        GRADLE,
        NPM,
        PIP,
        SONAR;
    }

    public interface CacheLocations {

        /**
         * This is the effective tool set that detection ran with, after disabled tools were
         * removed.
         */
        Set<Tool> enabledTools();

        Optional<Path> gradleHome();

        Optional<Path> mavenHome();

        Optional<Path> mavenRepository();

        Optional<Path> npmHome();

        Optional<Path> pipHome();

        Optional<Path> sonarHome();

        static CacheLocations of(
            Set<Tool> enabledTools,
            Supplier<Optional<Path>> gradleHome,
            Supplier<Optional<Path>> mavenHome,
            Supplier<Optional<Path>> mavenRepository,
            Supplier<Optional<Path>> npmHome,
            Supplier<Optional<Path>> pipHome,
            Supplier<Optional<Path>> sonarHome
        ) {
            return new CacheLocationsRecord(
                enabledTools,
                gradleHome,
                mavenHome,
                mavenRepository,
                npmHome,
                pipHome,
                sonarHome
            );
        }

        /**
         * Each accessor calls its supplier on every invocation; whether a repeated call repeats
         * the lookup depends on the supplier passed in.
         */
        record CacheLocationsRecord(
            Set<Tool> enabledTools,
            Supplier<Optional<Path>> gradleHomeDetector,
            Supplier<Optional<Path>> mavenHomeDetector,
            Supplier<Optional<Path>> mavenRepositoryDetector,
            Supplier<Optional<Path>> npmHomeDetector,
            Supplier<Optional<Path>> pipHomeDetector,
            Supplier<Optional<Path>> sonarHomeDetector
        ) implements CacheLocations {

            @Override
            public Optional<Path> gradleHome() {
                return gradleHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenHome() {
                return mavenHomeDetector.get();
            }

            @Override
            public Optional<Path> mavenRepository() {
                // Calling this also calls the Maven home supplier, because the repository supplier
                // is built on top of it.
                return mavenRepositoryDetector.get();
            }

            @Override
            public Optional<Path> npmHome() {
                return npmHomeDetector.get();
            }

            @Override
            public Optional<Path> pipHome() {
                return pipHomeDetector.get();
            }

            @Override
            public Optional<Path> sonarHome() {
                return sonarHomeDetector.get();
            }

        }

    }

}
