package com.torronix.develocity.artifactcache.obfuscated.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Reads a small single-line resource from the classpath. The class is static only, hence the
 * private constructor.
 */
public final class ResourceLoader {

    /**
     * Reads a resource from classpath and returns the first line from it.<br>
     * <br>
     * If the resource is larger than 1 KiB, then {@link IllegalStateException} will be thrown
     * (the buffered reader is sized by the content length of the resource).
     *
     * @param classLoader - classloader that will be used for reading the resource
     * @param resourcePath - path to the resource on classpath
     * @param resourceDescription - human readable description of the resource; will be used in exception messages
     * @return the first line from the resource
     */
    public static String readResourceLine(ClassLoader classLoader, String resourcePath, String resourceDescription) {
        // A null URL means the class loader found no such resource, which is reported as
        // IllegalStateException rather than as an I/O failure.
        URL resourceUrl = classLoader.getResource(resourcePath);
        if (resourceUrl == null) {
            throw new IllegalStateException(String.format("Did not find resource '%s' on classpath.", resourcePath));
        }

        final URLConnection resourceConnection;
        try {
            resourceConnection = resourceUrl.openConnection();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not open connection for resource '%s'.", resourcePath), e);
        }

        final InputStream resourceInputStream;
        try {
            resourceInputStream = resourceConnection.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not get input stream of connection for resource '%s'.", resourcePath), e);
        }

        // getContentLength returns -1 when the length is unknown, so only a known length above
        // 1024 bytes is rejected here.
        int resourceContentLength = resourceConnection.getContentLength();
        if (resourceContentLength > 1024) {
            IOUtils.closeQuietly(resourceInputStream);
            throw new IllegalStateException(String.format("'%s' is larger than 1 KiB.", resourceDescription));
        }

        // an empty resource or an unknown length (-1) still needs a positive buffer size
        int bufferSize = Math.max(resourceContentLength, 1);
        // Decodes as UTF-8 whatever the platform default is. Closing the reader also closes the
        // connection's input stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceInputStream, StandardCharsets.UTF_8), bufferSize)) {
            // Returns null for an empty resource, since readLine finds no line.
            return reader.readLine();
        } catch (IOException e) {
            throw new RuntimeException(String.format("Error while reading input stream for resource '%s'.", resourcePath), e);
        }
    }

    private ResourceLoader() {
    }

}
