package com.torronix.develocity.artifactcache.obfuscated.bp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads one flat JSON object into a map whose order follows the input. Nested objects and arrays
 * as values are rejected.
 */
public final class JsonMapReader {

    /**
     * Consumes a {@link JsonParser} stream of an object and reads it to a string map.
     * <p>
     * The input {@link JsonParser} is expected not to be started {@link JsonToken#START_OBJECT}.
     * </p>
     *
     * @param parser the parser of a stream to read
     * @return a map created from object key-values from the parser stream
     */
    public static Map<String, String> readStringMap(JsonParser parser) throws IOException {
        // The parser must be positioned just before the opening token, because this call consumes
        // it.
        require(parser.nextToken() == JsonToken.START_OBJECT, "Expected object start");

        Map<String, String> map = new LinkedHashMap<>();
        // nextFieldName returns null as soon as the next token is not a field name. For an empty
        // object, that happens at once and the map stays empty.
        String key = parser.nextFieldName();
        while (key != null) {
            // A duplicate key overwrites the earlier value but keeps the position where the key
            // was first inserted.
            map.put(key, readStringValue(parser, key, parser.nextValue()));
            key = parser.nextFieldName();
        }

        // The loop ends on the first non-field token, which must close the object.
        require(parser.getCurrentToken().isStructEnd(), "Expected object end");
        return map;
    }

    /**
     * Reads a token/value as string from a {@link JsonParser}.
     * The output value will be one of {@link String} or {@code null};
     *
     * @param parser    the parser to read the value/token from
     * @param key       the key for the value to be read. Only for exception messages.
     * @param valueType the type of the next value to be read. Must not be a structural token.
     * @return the string value found in the parsers stream, null if nul was found
     * @throws IOException input stream parsing exceptions
     */
    private static String readStringValue(JsonParser parser, String key, JsonToken valueType) throws IOException {
        // Only strings and JSON null are accepted. Numbers, booleans and structures throw
        // IllegalStateException naming the key.
        switch (valueType) {
            case VALUE_STRING:
                return parser.getValueAsString();
            case VALUE_NULL:
                return null;
            default:
                throw new IllegalStateException("Value for key '" + key + "' is not a string (is: " + valueType + ")");
        }
    }

    /**
     * Consumes a {@link JsonParser} stream of an object and reads it to a map.
     * <p>
     * The input {@link JsonParser} is expected not to be started {@link JsonToken#START_OBJECT}.
     * </p>
     *
     * @param parser the parser of a stream to read
     * @return a map created from object key-values from the parsers stream
     * @throws IOException input stream parsing exceptions from the given {@link JsonParser}
     */
    public static Map<String, Object> readObjectMap(JsonParser parser) throws IOException {
        // Same flow as readStringMap, but any scalar value is accepted.
        require(parser.nextToken() == JsonToken.START_OBJECT, "Expected object start");

        Map<String, Object> map = new LinkedHashMap<>();
        String key = parser.nextFieldName();
        while (key != null) {
            map.put(key, readObjectValue(parser, key, parser.nextValue()));
            key = parser.nextFieldName();
        }

        require(parser.getCurrentToken().isStructEnd(), "Expected object end");
        return map;
    }

    /**
     * Reads a token/value as an object from a {@link JsonParser}.
     * The output value will be one of {@link String}, {@link java.math.BigInteger},
     * {@link java.math.BigDecimal}, {@link Boolean} or {@code null};
     *
     * @param parser    the parser to read the value/token from
     * @param key       the key for the value to be read. Only for exception messages.
     * @param valueType the type of the next value to be read. Must not be a structural token.
     * @return the primitive value found in the parsers stream, null if JSON "null" was found in the stream
     * @throws IOException input stream parsing exceptions from the given {@link JsonParser}
     */
    private static Object readObjectValue(JsonParser parser, String key, JsonToken valueType) throws IOException {
        switch (valueType) {
            case VALUE_STRING:
                return parser.getValueAsString();
            case VALUE_NULL:
                return null;
            // Big types keep the full precision of the input. For example, 12345678901234567890
            // does not fit a long but survives as a BigInteger.
            case VALUE_NUMBER_INT:
                return parser.getBigIntegerValue();
            case VALUE_NUMBER_FLOAT:
                return parser.getDecimalValue();
            case VALUE_TRUE:
                return true;
            case VALUE_FALSE:
                return false;
            default:
                throw new IllegalStateException("Unsupported value type for key '" + key + "' (is: " + valueType + ")");
        }
    }

    /**
     * Structural problems raise IllegalArgumentException, while bad value types raise
     * IllegalStateException from the value readers.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private JsonMapReader() {
    }
}
