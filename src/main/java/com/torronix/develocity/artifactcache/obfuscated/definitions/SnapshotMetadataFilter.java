/*
 * Accepts the files of one Maven snapshot version directory that belong to its current timestamped
 * build, plus metadata and bookkeeping files. On construction it reads the directory's non-local
 * maven-metadata XML files, newest first, and takes the first snapshot timestamp and build number
 * it finds. These form a file-name prefix of artifactId, base version and that pair. accepts and
 * test then match each file name against this prefix with no further I/O. Parsing uses a
 * per-thread StAX factory with DTDs and external entities disabled.
 */
package com.torronix.develocity.artifactcache.obfuscated.definitions;

import com.torronix.develocity.artifactcache.obfuscated.events.MavenSnapshotFilterEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SnapshotMetadataFilter
    implements Predicate<Path> {

    // newest first
    private static final Comparator<Path> modifiedTimeComparator = (o1, o2) -> {
        try {
            return Files.getLastModifiedTime(o2).compareTo(Files.getLastModifiedTime(o1));
        } catch (IOException e) {
            return 0;
        }
    };

    private static final Comparator<Path> pathComparator =
        modifiedTimeComparator
            // tie-break on path to ensure determinism
            .thenComparing(Path::toString);

    private static final Logger log = LoggerFactory.getLogger(SnapshotMetadataFilter.class);

    /**
     * Each thread lazily gets its own factory from createSafeXmlInputFactory.
     */
    private static final ThreadLocal<XMLInputFactory> xmlInputFactory = ThreadLocal.withInitial(SnapshotMetadataFilter::createSafeXmlInputFactory);

    private static final Set<String> ignoredFileNames = Set.of(
        "_remote.repositories",
        "resolver-status.properties"
    );

    /**
     * Null when no metadata file yielded both a timestamp and a build number; then only metadata
     * and ignored files are accepted.
     */
    private final String snapshotPrefix;

    SnapshotMetadataFilter(Path elementDirectory) {
        MavenSnapshotFilterEvent event = new MavenSnapshotFilterEvent();
        event.begin();

        // Expects a directory named like 1.2-SNAPSHOT whose parent is the artifact directory; the
        // last nine characters are cut off without a check, so a shorter name throws.
        String artifactDirName = elementDirectory.getFileName().toString();
        String artifactId = elementDirectory.getParent().getFileName().toString();
        String baseVersion = artifactDirName.substring(0, artifactDirName.length() - "-SNAPSHOT".length());
        String currentTimestampedPrefix = findSnapshotVersion(elementDirectory);
        // Example: artifact my-lib, directory 1.2-SNAPSHOT, metadata timestamp T and build number
        // N give the prefix my-lib-1.2-T-N.
        this.snapshotPrefix = currentTimestampedPrefix != null
            ? artifactId + "-" + baseVersion + "-" + currentTimestampedPrefix
            : null;
        // The event records the directory, artifact, prefix and whether the metadata supplied a
        // version.
        if (event.shouldCommit()) {
            event.elementDirectory = elementDirectory.toString();
            event.artifactId = artifactId;
            event.currentTimestampedPrefix = snapshotPrefix;
            event.metadataFound = (currentTimestampedPrefix != null);
            event.commit();
        }
    }

    /**
     * Checks if the given path is accepted by the snapshot metadata filter.
     * Accepted files are:
     * - Maven metadata files (maven-metadata-*)
     * - Ignored internal files (_remote.repositories, resolver-status.properties)
     * - Current timestamped snapshot artifacts
     */
    public boolean accepts(Path path) {
        String fileName = path.getFileName().toString();
        // Any name with this prefix passes, whatever its extension, not only the XML files that
        // were parsed.
        if (isMavenMetadata(fileName)) {
            return true;
        }
        if (ignoredFileNames.contains(fileName)) {
            return true;
        }
        //noinspection RedundantIfStatement
        if (snapshotPrefix != null && fileName.startsWith(snapshotPrefix)) {
            return true;
        }
        return false;
    }

    private static boolean isMavenMetadata(String fileName) {
        return fileName.startsWith("maven-metadata-");
    }

    private static String findSnapshotVersion(Path directory) {
        // Files are tried newest first; the first one with both values wins, and unreadable files
        // are skipped.
        for (Path metadataFile : listMetadataFiles(directory)) {
            String version = readSnapshotVersion(metadataFile);
            if (version != null) {
                return version;
            }
        }
        return null;
    }

    @SuppressFBWarnings(
        value = "XXE_XMLSTREAMREADER",
        justification = "XMLInputFactory is hardened in createSafeXmlInputFactory(): SUPPORT_DTD=false and IS_SUPPORTING_EXTERNAL_ENTITIES=false"
    )
    private static String readSnapshotVersion(Path metadataFile) {
        try (InputStream in = Files.newInputStream(metadataFile)) {
            XMLStreamReader reader = xmlInputFactory.get().createXMLStreamReader(in);
            try {
                String timestamp = null;
                String buildNumber = null;
                boolean inSnapshot = false;
                // Only timestamp and buildNumber inside snapshot count; reading stops at the end
                // of the first snapshot element, and getElementText consumes each value up to its
                // end tag.
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        String tagName = reader.getLocalName();
                        if ("snapshot".equals(tagName)) {
                            inSnapshot = true;
                        } else if (inSnapshot && "timestamp".equals(tagName)) {
                            timestamp = reader.getElementText();
                        } else if (inSnapshot && "buildNumber".equals(tagName)) {
                            buildNumber = reader.getElementText();
                        }
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        if ("snapshot".equals(reader.getLocalName())) {
                            break;
                        }
                    }
                }
                // Both values are required; if either is missing the result is null, even when the
                // other was found.
                if (timestamp != null && buildNumber != null) {
                    return timestamp + "-" + buildNumber;
                }
            } finally {
                reader.close();
            }
        } catch (IOException | XMLStreamException e) {
            // Read and parse failures are logged at debug level and treated as no version found.
            log.debug("Failed to parse snapshot metadata {}: {}", metadataFile, e.getMessage());
        }
        return null;
    }

    private static List<Path> listMetadataFiles(Path directory) {
        List<Path> paths = new ArrayList<>();
        // The glob also leaves out metadata files without the .xml extension.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "maven-metadata-*.xml")) {
            for (Path path : stream) {
                String fileName = path.getFileName().toString();
                // maven-metadata-local.xml is locally generated and won't help us find the snapshot version.
                if (!fileName.startsWith("maven-metadata-local")) {
                    paths.add(path);
                }
            }
        } catch (IOException e) {
            // If listing fails, the files gathered so far are still sorted and returned.
            log.debug("Failed to list metadata files in {}: {}", directory, e.getMessage());
        }
        // Sorted by newest modification time first and by path string on ties, so the same
        // metadata file is chosen each time.
        paths.sort(pathComparator);
        return paths;
    }

    private static XMLInputFactory createSafeXmlInputFactory() {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // disallow reading external entities (XXE)
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // disallow DTDs (XXE)
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return xif;
    }

    /**
     * Lets the filter serve wherever a Predicate of Path is expected, with the same result as
     * accepts.
     */
    @Override
    public boolean test(Path path) {
        return accepts(path);
    }
}
