/*
 * Unpacks one zstd-compressed tar stream into a target directory through TarExtractor while
 * recording a decompression event. The raw input is wrapped in a counting stream before
 * decompression, so the event can report compressed bytes next to the uncompressed total and file
 * count that TarExtractor returns.
 */
package com.torronix.develocity.artifactcache.obfuscated.restore;

import com.torronix.develocity.artifactcache.obfuscated.compression.ZstdStreams;
import com.torronix.develocity.artifactcache.obfuscated.events.DecompressionEvent;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Reads an element archive (tar inside zstd) into a directory.
 */
final class ArchiveExtractor {

    private ArchiveExtractor() {
    }

    /**
     * relativePath only names the element in the event.
     */
    static void extract(InputStream in, Path targetDir, String relativePath) throws IOException {
        DecompressionEvent event = new DecompressionEvent();
        event.begin();
        CountingInputStream counted = new CountingInputStream(in);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(ZstdStreams.wrapInput(counted))) {
            TarExtractor.Result result = TarExtractor.extract(tar, targetDir);
            event.uncompressedSize = result.totalBytes();
            event.fileCount = result.fileCount();
        } catch (IOException | RuntimeException e) {
            event.failed = true;
            throw e;
        } finally {
            // Runs after the try-with-resources has closed the streams, so the count is final; on
            // failure it holds the bytes consumed up to that point.
            if (event.shouldCommit()) {
                event.compressedSize = counted.bytesRead();
                event.relativePath = relativePath;
                event.commit();
            }
        }
    }

    /**
     * Counts the bytes read through it; the count stays readable after close.
     */
    static final class CountingInputStream extends FilterInputStream {
        private long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The end-of-stream result -1 adds nothing.
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Neither -1 at end of stream nor a zero-length read changes the count.
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes were consumed from the source, so they count as read.
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }

        long bytesRead() {
            return count;
        }
    }
}
