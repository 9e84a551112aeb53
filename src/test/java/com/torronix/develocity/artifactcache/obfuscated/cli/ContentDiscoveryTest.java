/*
 * Builds small Gradle, Maven, npm, pip and Sonar homes in a temporary directory, runs each
 * StoreCacheOptions locator on them and checks which elements come out and which files they would
 * archive. Every test goes through discover: locate with the shared logger, an empty environment
 * and no autodetected locations, then each provider's roots. names and files turn the result into
 * sorted, duplicate-free strings, so assertions ignore discovery order. Journal files written by
 * the tests decide which entries count as used; warnings land in out.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.console.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ContentWalker;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentFlags;
import com.torronix.develocity.artifactcache.obfuscated.definitions.ContentProvider;
import com.torronix.develocity.artifactcache.obfuscated.filter.FileJournal;
import com.torronix.develocity.artifactcache.obfuscated.npm.CacheDirectoryFilter;
import com.torronix.enterprise.cli.CliConsole;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Store's discovery on tool homes: each locator's elements, and the files each element archives.
 */
class ContentDiscoveryTest {

    private static final ContentFlags BOTH_CACHES = new ContentFlags(true, true, true, false);

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ConsoleLogger logger = new ConsoleLogger(new CliConsole(InputStream.nullInputStream(), new PrintStream(out, true), new PrintStream(out, true)), false);
    /**
     * No tool detected and every location supplier empty, so locate is offered no autodetected
     * location and each test's explicitly set home is the one under test.
     */
    private final AutodetectOptions.CacheLocations nothingDetected = AutodetectOptions.CacheLocations.of(EnumSet.noneOf(AutodetectOptions.Tool.class),
        Optional::empty, Optional::empty, Optional::empty, Optional::empty, Optional::empty, Optional::empty);

    @Test
    void gradleUserHomeKeepsJournaledEntriesOfActiveVersionsAndRegisteredProjects() throws Exception {
        Path g = dir.resolve("g");
        // Of the two module directories only lib/1.0/h1 is journaled below, so unused/2.0 must be
        // left out of the expected names.
        touch(g, "caches/modules-2/files-2.1/org.a/lib/1.0/h1/lib-1.0.jar");
        touch(g, "caches/modules-2/files-2.1/org.a/unused/2.0/h2/unused-2.0.jar");
        touch(g, "wrapper/dists/gradle-8.5-bin/w1/gradle-8.5/lib/gradle.jar", "wrapper/dists/gradle-8.5-bin/w1/gradle-8.5-bin.zip.lck");
        // Groovy DSL directory b is not journaled and must drop out; the .DS_Store inside a must
        // be skipped even though a is kept.
        touch(g, "caches/8.5/groovy-dsl/a/Script.class", "caches/8.5/groovy-dsl/a/.DS_Store", "caches/8.5/groovy-dsl/b/Old.class");
        // Hash and daemon data exist for 8.5 and 7.0; the expected names keep only the 8.5 file
        // hashes, matching the wrapper's version, and no daemon directory.
        touch(g, "caches/8.5/fileHashes/fileHashes.bin", "caches/7.0/fileHashes/fileHashes.bin", "daemon/8.5/daemon.log");
        // A path of 33 to 63 characters is where Kryo 2.x's string encoding differs from later versions'.
        Path script = g.resolve("caches/8.5/groovy-dsl/a");
        assertTrue(script.toString().length() >= 33 && script.toString().length() <= 63, script::toString);
        // The journal records the directories a and h1, not the files in them, as absolute paths
        // under the temporary directory.
        writeJournal(g.resolve("caches/journal-1/file-access.bin"), script, g.resolve("caches/modules-2/files-2.1/org.a/lib/1.0/h1"));
        Path project = dir.resolve("project");
        // build and sub/build are expected as build outputs and .gradle as project cache;
        // src/build must be absent.
        touch(project, "build/out.txt", ".gradle/state.bin", "sub/build/out.txt", "src/build/not-an-output.txt");
        touch(g, ".develocity/artifact-cache/projects-registry-1/projects-registry-1.bin");
        // Backslashes become slashes so a Windows path is not read as JSON escapes; the empty
        // included-build entry and the unknown key must not stop the registered project from being
        // found.
        Files.writeString(g.resolve(".develocity/artifact-cache/projects-registry-1/projects-registry-1.bin"),
            "{\"rootPath\": \"" + project.toString().replace('\\', '/') + "\", \"includedBuilds\": [\"\"], \"unknown\": 1}");

        // The locator gets dir as its base and a relative gradleHome, so the home has to resolve
        // to dir/g for anything to be found.
        var locator = new StoreCacheOptions.GradleHomeLocator(dir);
        locator.gradleHome = Path.of("g");
        List<ContentWalker> elements = discover(locator, BOTH_CACHES);

        assertEquals(List.of(
            "gradle-build-artifacts build", "gradle-build-artifacts sub/build", "gradle-file-hashes caches/8.5/fileHashes",
            "gradle-groovy-dsl caches/8.5/groovy-dsl/a", "gradle-modules-files caches/modules-2/files-2.1/org.a/lib/1.0",
            "gradle-project-cache .gradle", "gradle-wrapper wrapper/dists/gradle-8.5-bin"), names(elements));
        List<String> files = files(elements);
        assertTrue(files.contains("gradle.jar") && files.contains("Script.class"), files::toString);
        assertTrue(files.stream().noneMatch(f -> f.equals(".DS_Store") || f.endsWith(".lck")), files::toString);
    }

    @Test
    void gradleJournalWithABadFreeListLengthIsIgnored() throws Exception {
        Path g = dir.resolve("g");
        touch(g, "caches/modules-2/files-2.1/org.a/lib/1.0/h1/lib-1.0.jar", "caches/journal-1/file-access.bin");
        // Nine bytes, the size of writeJournal's first block, carrying a length value the reader
        // has to reject; the expected names show discovery still succeeds with the module kept.
        Files.write(g.resolve("caches/journal-1/file-access.bin"), new byte[] {0x44, -1, -1, -1, -16, 0, 0, 0, 0});

        var locator = new StoreCacheOptions.GradleHomeLocator(dir);
        locator.gradleHome = Path.of("g");
        assertEquals(List.of("gradle-modules-files caches/modules-2/files-2.1/org.a/lib/1.0"), names(discover(locator, BOTH_CACHES)));
    }

    @Test
    void mavenRepositoryLeavesOutSnapshotsByDefault() throws Exception {
        Path m2 = dir.resolve("m2");
        touch(m2, "repository/org/a/lib/1.0/lib-1.0.pom", "repository/org/a/lib/1.0/lib-1.0.jar", "repository/org/a/lib/1.0/_remote.repositories");
        // The snapshot version is dropped by default; the Maven wrapper distribution is found
        // under the Maven home, outside repository.
        touch(m2, "repository/org/a/lib/1.1-SNAPSHOT/lib-1.1-SNAPSHOT.pom", "wrapper/dists/apache-maven-3.9.6-bin/x1/apache-maven/bin/mvn");

        var locator = new StoreCacheOptions.MavenHomeLocator(dir);
        locator.mavenHome = m2;
        List<ContentWalker> elements = discover(locator, new ContentFlags(true, false, true, true));

        assertEquals(List.of("maven-dependency org/a/lib/1.0", "maven-wrapper-distribution wrapper/dists/apache-maven-3.9.6-bin/x1"), names(elements));
        // Directory names appear too, because collect yields an element's directories as well as
        // its files; _remote.repositories must not be archived.
        assertEquals(List.of("1.0", "apache-maven", "bin", "lib-1.0.jar", "lib-1.0.pom", "mvn", "x1"), files(elements));
        assertTrue(out.toString().contains("snapshots will not be cached"), out::toString);
    }

    @Test
    void mavenJournalKeepsTheUsedArtifactsAndTheRequestedSnapshots() throws Exception {
        Path m2 = dir.resolve("m2");
        String snapshot = "repository/org/a/lib/1.1-SNAPSHOT/";
        touch(m2, "repository/org/a/lib/1.0/lib-1.0.jar", "repository/org/a/lib/maven-metadata-central.xml", "repository/org/a/unused/2.0/unused-2.0.pom",
            snapshot + "lib-1.1-20240101.120000-2.jar", snapshot + "lib-1.1-20230101.120000-1.jar");
        // The metadata names timestamp 20240101.120000 build 2, matching the newer snapshot jar;
        // the 20230101 build-1 file is expected to be absent.
        Files.writeString(m2.resolve(snapshot + "maven-metadata-central.xml"), "<metadata><versioning><snapshot><timestamp>20240101.120000</timestamp>"
            + "<buildNumber>2</buildNumber></snapshot></versioning></metadata>");
        touch(m2, FileJournal.JOURNAL_PATH);
        // Journal lines are absolute paths separated by newlines; listing the newer snapshot jar
        // is what brings 1.1-SNAPSHOT in despite the default exclusion seen in the previous test.
        Files.writeString(m2.resolve(FileJournal.JOURNAL_PATH), String.join("\n", m2.resolve("repository/org/a/lib/1.0/lib-1.0.jar").toString(),
            m2.resolve("repository/org/a/lib/maven-metadata-central.xml").toString(), m2.resolve(snapshot + "lib-1.1-20240101.120000-2.jar").toString()));

        var locator = new StoreCacheOptions.MavenHomeLocator(dir);
        locator.mavenHome = m2;
        List<ContentWalker> elements = discover(locator, new ContentFlags(true, false, true, true));

        assertEquals(List.of("maven-dependency org/a/lib/1.0", "maven-dependency org/a/lib/1.1-SNAPSHOT"), names(elements));
        assertEquals(List.of("1.0", "1.1-SNAPSHOT", "lib-1.0.jar", "lib-1.1-20240101.120000-2.jar", "maven-metadata-central.xml"), files(elements));
    }

    @Test
    void mavenRepositoryIsAutodetectedFromSettings() throws Exception {
        Path m2 = dir.resolve("home/.m2");
        touch(m2, "settings.xml");
        // The localRepository inside a profile must be ignored; the top-level one expands
        // ${user.home} from the given properties and ${env.REPO_NAME} from the given environment,
        // giving home/repo.
        Files.writeString(m2.resolve("settings.xml"), "<settings><profiles><profile><localRepository>no</localRepository></profile></profiles>"
            + "<localRepository>${user.home}/${env.REPO_NAME}</localRepository></settings>");
        Properties properties = new Properties();
        properties.setProperty("user.home", dir.resolve("home").toString());

        var locations = AutodetectOptions.detectLocations(properties, Map.of("REPO_NAME", "repo"), logger, EnumSet.of(AutodetectOptions.Tool.MAVEN));

        assertEquals(Optional.of(dir.resolve("home/repo")), locations.mavenRepository());
    }

    @Test
    void npmPipAndSonarCachesYieldTheirEntries() throws Exception {
        Path npm = dir.resolve("npm");
        // Each npm content blob becomes its own element while index-v5 is one element; tmp and
        // _logs are expected to be excluded.
        touch(npm, "_cacache/content-v2/sha512/ab/cd/ef01", "_cacache/index-v5/12/34/5678", "_cacache/tmp/partial", "_logs/debug.log");
        Path pip = dir.resolve("pip");
        touch(pip, "http-v2/a/b/c/entry", "http-v2/a/b/c/unused", "wheels/x/y/pkg.whl", "selfcheck/state.json");
        touch(pip, FileJournal.JOURNAL_PATH);
        // The pip journal lists only entry and pkg.whl, so unused and the selfcheck state must
        // drop out; each kept file is its own element.
        Files.writeString(pip.resolve(FileJournal.JOURNAL_PATH), pip.resolve("http-v2/a/b/c/entry") + "\n" + pip.resolve("wheels/x/y/pkg.whl") + "\n");
        Path sonar = dir.resolve("sonar");
        // p1 is one Sonar element; the expected files leave out the _unzip directory and the class
        // files under both unpacked directories, and _tmp is ignored.
        touch(sonar, "cache/p1/plugin.jar", "cache/p1/plugin.jar_unzip/A.class", "cache/p1/lib.tar.gz", "cache/p1/lib.tar.gz_extracted/B.class", "_tmp/x");

        var npmLocator = new StoreCacheOptions.NpmHomeLocator(dir);
        npmLocator.npmHome = npm;
        var pipLocator = new StoreCacheOptions.PipHomeLocator(dir);
        pipLocator.pipHome = pip;
        var sonarLocator = new StoreCacheOptions.SonarHomeLocator(dir);
        sonarLocator.sonarHome = sonar;

        assertEquals(List.of("npm-content-v2 _cacache/content-v2/sha512/ab/cd/ef01", "npm-index-v5 _cacache/index-v5"), names(discover(npmLocator, BOTH_CACHES)));
        assertEquals(List.of("pip-http-v2 http-v2/a/b/c/entry", "pip-wheels wheels/x/y/pkg.whl"), names(discover(pipLocator, BOTH_CACHES)));
        List<ContentWalker> sonarElements = discover(sonarLocator, BOTH_CACHES);
        assertEquals(List.of("sonar-cache-entry cache/p1"), names(sonarElements));
        assertEquals(List.of("lib.tar.gz", "lib.tar.gz_extracted", "p1", "plugin.jar"), files(sonarElements));
    }

    @Test
    void npmIndexJournalKeepsItsBucketsAndTheBlobsTheyName() throws Exception {
        Path npm = dir.resolve("npm");
        touch(npm, "_cacache/content-v2/sha512/ab/cd/ef01", "_cacache/content-v2/sha512/11/22/3344");
        // Two buckets, each naming a blob through its integrity field; only 12/34/5678 is
        // journaled.
        bucket(npm, "12/34/5678", "sha512-q83vAQ==");
        bucket(npm, "99/99/9999", "sha512-ESIzRA==");
        touch(npm, CacheDirectoryFilter.CONTENT_JOURNAL_PATH, CacheDirectoryFilter.INDEX_JOURNAL_PATH);
        // An empty content journal means no blob is journaled directly, so any blob that survives
        // is kept because a journaled bucket refers to it; bucket 9999 must not be archived.
        Files.writeString(npm.resolve(CacheDirectoryFilter.CONTENT_JOURNAL_PATH), "");
        Files.writeString(npm.resolve(CacheDirectoryFilter.INDEX_JOURNAL_PATH), npm.resolve("_cacache/index-v5/12/34/5678").toString());

        var locator = new StoreCacheOptions.NpmHomeLocator(dir);
        locator.npmHome = npm;
        List<ContentWalker> elements = discover(locator, BOTH_CACHES);

        assertEquals(List.of("npm-content-v2 _cacache/content-v2/sha512/ab/cd/ef01", "npm-index-v5 _cacache/index-v5"), names(elements));
        assertTrue(files(elements).contains("5678") && !files(elements).contains("9999"), files(elements)::toString);
    }

    @Test
    void homesNeedTheArtifactCache() throws Exception {
        Files.createDirectories(dir.resolve("npm"));
        var locator = new StoreCacheOptions.NpmHomeLocator(dir);
        locator.npmHome = dir.resolve("npm");

        // With the first ContentFlags value false, the npm locator yields no elements and logs
        // that it needs the Artifact Cache.
        assertEquals(List.of(), discover(locator, new ContentFlags(false, true, true, false)));
        assertTrue(out.toString().contains("requires the Artifact Cache"), out::toString);
    }

    /**
     * The empty environment and nothingDetected keep the result dependent only on the home
     * assigned to the locator.
     */
    private List<ContentWalker> discover(StoreCacheOptions.HomeLocator locator, ContentFlags flags) {
        List<ContentWalker> elements = new ArrayList<>();
        for (ContentProvider provider : locator.locate(logger, Map.of(), flags, nothingDetected)) {
            elements.addAll(provider.provide().roots());
        }
        return elements;
    }

    private static List<String> names(List<ContentWalker> elements) {
        TreeSet<String> names = new TreeSet<>();
        // Each element becomes 'label relative-path'; separators are normalized to '/' so
        // expectations match on Windows.
        elements.forEach(e -> names.add(e.elementType().label() + " " + e.relativePath().toString().replace('\\', '/')));
        return List.copyOf(names);
    }

    /**
     * The names of the files and directories that the elements archive.
     */
    private static List<String> files(List<ContentWalker> elements) {
        TreeSet<String> names = new TreeSet<>();
        // Only the last name segment is kept, so equal names from different elements collapse into
        // one entry.
        elements.forEach(e -> e.collect().forEach(p -> names.add(p.getFileName().toString())));
        return List.copyOf(names);
    }

    private static void bucket(Path npm, String path, String integrity) throws IOException {
        touch(npm, "_cacache/index-v5/" + path);
        Files.writeString(npm.resolve("_cacache/index-v5/" + path), "\n0123abcd\t{\"key\":\"k\",\"integrity\":\"" + integrity + "\",\"time\":1,\"size\":4}");
    }

    private static void touch(Path root, String... files) throws IOException {
        for (String file : files) {
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), "x");
        }
    }

    /**
     * Gradle's journal-1/file-access.bin: a free-list block, a header, one index block whose
     * entries point at data blocks, keyed by the hash of the Kryo 2.x encoding of each path.
     */
    private static void writeJournal(Path file, Path... used) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The first block is nine bytes, one byte and two zero ints, so the header starts at
        // offset 9.
        data.writeByte(0x44);
        data.writeInt(0);
        data.writeInt(0);
        // The index starts after the 9-byte first block and the 13-byte header (1 + 4 + 8), so at
        // offset 22.
        int indexPos = 1 + 4 + 4 + 13;
        data.writeByte(0x55);
        data.writeInt(8);
        data.writeLong(indexPos);
        // Data blocks follow the index block: its 9 bytes of byte, length and count, 24 bytes per
        // entry and an 8-byte trailing -1. With two used paths the first data block sits at 22 + 9
        // + 48 + 8 = 87.
        int firstDataPos = indexPos + 1 + 4 + 4 + used.length * 24 + 8;
        data.writeByte(0x77);
        data.writeInt(used.length * 24 + 8);
        data.writeInt(used.length);
        for (int i = 0; i < used.length; i++) {
            // Each entry's key is the MD5 of the path's Kryo 2.x bytes taken as a BigInteger,
            // whose longValue keeps the low 64 bits, that is the digest's last eight bytes; the
            // offset and a -1 follow.
            data.writeLong(new BigInteger(MessageDigest.getInstance("MD5").digest(kryo2String(used[i].toString()))).longValue());
            // Each data block is 21 bytes (1 + 4 + 4 + 4 + 8), so with two paths entry i points at
            // 87 + 21 * i.
            data.writeLong(firstDataPos + i * 21L);
            data.writeLong(-1);
        }
        data.writeLong(-1);
        for (int i = 0; i < used.length; i++) {
            data.writeByte(0x33);
            data.writeInt(16);
            data.writeInt(0);
            data.writeInt(8);
            data.writeLong(System.currentTimeMillis());
        }
        Files.createDirectories(file.getParent());
        Files.write(file, bytes.toByteArray());
    }

    /**
     * Kryo 2.x Output.writeString for ASCII text: 2 to 63 characters as bytes with the high bit set
     * on the last; otherwise a var-int of length + 1, then the characters.
     */
    private static byte[] kryo2String(String s) {
        byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
        if (ascii.length > 1 && ascii.length < 64) {
            ascii[ascii.length - 1] |= (byte) 0x80;
            return ascii;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        int v = ascii.length + 1;
        // First byte: 0x80 marks the length form, then the low six bits of length + 1, plus 0x40
        // when more bytes follow. A 70-character path gives v = 71, so 0x80 | 7 | 0x40 = 0xC7,
        // followed by one byte 0x01.
        encoded.write(0x80 | (v & 0x3F) | (v >>> 6 != 0 ? 0x40 : 0));
        for (v >>>= 6; v != 0; v >>>= 7) {
            encoded.write((v & 0x7F) | (v >>> 7 != 0 ? 0x80 : 0));
        }
        encoded.writeBytes(ascii);
        return encoded.toByteArray();
    }
}
