/*
 * Wraps a connection whose status is already known and gives callers one lazily opened body
 * stream, gunzipped when needed and with read and close errors made unchecked. The JSON helpers
 * parse that stream with Jackson through JsonMapReader into string or object maps. The
 * content-type check and toUnexpectedResponseException turn a mismatch into an exception that
 * carries the status, content type and Server header. Because the stream is cached and parsing
 * closes it, the body is read at most once; use one read method, then close.
 */
package com.torronix.develocity.artifactcache.obfuscated.http3;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.torronix.develocity.artifactcache.obfuscated.annotations2.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.bp.JsonMapReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Wraps an HttpURLConnection response. Closing it closes the body stream, and opens that stream
 * first if nothing has read it yet.
 */
public final class ServerHttpResponse implements AutoCloseable {

    /**
     * This is returned when the connection gives no body stream, so callers always get a stream,
     * one that reads as empty.
     */
    private static final InputStream EMPTY_STREAM = new InputStream() {

        @Override
        public int read() {
            return -1;
        }

    };

    public final RequestContext context;
    /**
     * The status given by the caller; openBodyStream asks the connection for its code again rather
     * than reading this field.
     */
    private final int responseCode;
    private final HttpURLConnection connection;

    private final String contentType;

    /**
     * Null until first requested, then the one stream shared by every reader and by close.
     */
    private InputStream bodyStream;

    public ServerHttpResponse(RequestContext context, int responseCode, HttpURLConnection connection) {
        this.context = context;
        this.responseCode = responseCode;
        this.connection = connection;
        // The Content-Type is read once so every later check sees the same value. It is null when
        // the response has no such header.
        this.contentType = connection.getContentType();
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    /**
     * This is an exact, case-sensitive match. A value with parameters, such as "; charset=utf-8",
     * does not match and throws.
     */
    public ServerHttpResponse requireContentType(String expectedContentType) {
        // Calling equals on the expected value means a missing Content-Type fails the match and
        // throws, rather than raising NullPointerException. Likewise, "application/json;
        // charset=utf-8" does not equal "application/json".
        if (expectedContentType.equals(getContentType())) {
            return this;
        }

        throw toUnexpectedResponseException();
    }

    public UnexpectedResponseException toUnexpectedResponseException() {
        return new UnexpectedResponseException(toUnexpectedResponse());
    }

    /**
     * The stream is opened lazily and cached, so all readers and close() share one stream and the
     * body can be consumed only once.
     */
    public InputStream getBodyStream() throws IOException {
        if (bodyStream == null) {
            bodyStream = openBodyStream();
        }
        return bodyStream;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public String getHeader(String name) {
        // Delegates to the connection each time and is null when the header is absent.
        return connection.getHeaderField(name);
    }

    private InputStream openBodyStream() throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is used there. The error stream can be null when there is no body.
        InputStream stream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
            ? connection.getErrorStream()
            : connection.getInputStream();

        if (stream == null) {
            return EMPTY_STREAM;
        }

        // Only an exact "gzip" encoding is decompressed. Any other encoding is passed through as
        // it arrives.
        if ("gzip".equals(connection.getContentEncoding())) {
            // GZIPInputStream reads the gzip header in its constructor, so a bad header fails here
            // as a checked IOException, before the unchecked wrapper is in place.
            return new UncheckedInputStream(new GZIPInputStream(stream));
        }

        return new UncheckedInputStream(stream);
    }

    public Map<String, String> readStringMap() throws IOException {
        // Consumes and closes the body, so no later read of this response sees its content.
        return parseBody(JsonMapReader::readStringMap);
    }

    public Map<String, Object> readObjectMap() throws IOException {
        return parseBody(JsonMapReader::readObjectMap);
    }

    private <T> T parseBody(BodyParser<T> bodyParser) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(getBodyStream())) {
            // With this enabled, closing the parser also closes the cached body stream, so a
            // second parse of the same response reads nothing.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            return bodyParser.parse(parser);
        }
    }

    private UnexpectedResponse toUnexpectedResponse() {
        // The Server header is null when the response lacks one.
        return new UnexpectedResponse(responseCode, getContentType(), connection.getHeaderField("Server"));
    }

    @Override
    public void close() throws IOException {
        // This may open the body stream just to close it, so opening failures can surface here.
        getBodyStream().close();
    }

    /**
     * Read and close failures are rethrown as the unchecked ResponseIoException. Only single-byte
     * read is overridden, so bulk reads use InputStream's default loop over read().
     */
    private static final class UncheckedInputStream extends InputStream {

        private final InputStream delegate;

        private UncheckedInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() {
            try {
                // End of stream still returns -1 as the delegate does; only the checked exception
                // is converted.
                return delegate.read();
            } catch (IOException e) {
                throw new ResponseIoException(e);
            }
        }

        @Override
        public void close() {
            try {
                delegate.close();
            } catch (IOException e) {
                throw new ResponseIoException(e);
            }
        }
    }

    /**
     * Lets parseBody take JsonMapReader methods that throw IOException, which
     * java.util.function.Function does not allow.
     */
    private interface BodyParser<T> {
        T parse(JsonParser parser) throws IOException;
    }
}
