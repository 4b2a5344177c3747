package com.evtania.client.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

/**
 * Collection of static helper methods and hosting utility data structures for dealing with common
 * string operations.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Converts a byte array to its hex string representation.
     * @param bytes Bytes to convert to hex string.
     * @return The hex string representation.
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, true);
    }

    /**
     * Converts a byte array to its hex string representation.
     * @param bytes Bytes to convert to hex string.
     * @param includeBreaks Whether to include hex-breaks of '.' every 8 hex characters.
     * @return The hex string representation.
     */
    public static String toHexString(byte[] bytes, boolean includeBreaks) {
        return toHexString(bytes, 0, bytes.length, includeBreaks);
    }

    /**
     * Converts a byte array to its hex string representation.
     * @param bytes Bytes to convert to hex string.
     * @param startOffset The starting offset.
     * @param count The number of bytes to convert.
     * @param includeBreaks Whether to include hex-breaks of '.' every 8 hex characters.
     * @return The hex string representation.
     */
    public static String toHexString(byte[] bytes, int startOffset, int count, boolean includeBreaks) {
        // With break-lines, we insert a '.' every 4 bytes (8 hex characters), and start with 0 breaks.
        // So: N - 1 + 1 breaks is the function, but if we "round up" the integer division, we have to
        // subtract off one break for the missed iteration, unless this is 0
        StringBuilder sb = new StringBuilder(bytes.length*2 + (includeBreaks && bytes.length > 0 ? ((bytes.length + 3) / 4) - 1 : 0));

        for (int i = 0; i < count; ++i) {
            // A '.' goes before every fourth byte except the first, so bytes 01 02 03 04 05 give
            // "01020304.05".
            if (includeBreaks && i != 0 && (i % 4 == 0))
                sb.append('.');
            byte b = bytes[startOffset + i];
            // The mask is needed because bytes sign-extend: 0xAB shifted right by 4 is 0xFFFFFFFA,
            // and masking gives 0xA, so the output is "ab".
            sb.append(nibbleToChar(0x0F & (b >> 4))).append(nibbleToChar(0x0F & b));
        }
        return sb.toString();
    }

    private static char nibbleToChar(int nibble) {
        String hexNibbles = "0123456789abcdef";
        return hexNibbles.charAt(nibble);
    }

    /**
     * Helper method for parsing a connection string into key-value pairs, and doing some simple format validation.
     * @param connectionString Connection string to parse key-value pairs for.
     * @return Map of keys to values parsed from the {@code connectionString}.
     */
    public static HashMap<String, String> parseConnectionString(String connectionString) {
        if (connectionString == null || connectionString.isEmpty())
            throw new IllegalArgumentException("Invalid connection string. Please supply connection string of the " +
                    "form: bootstrapGateways=localhost:721;maxServerConn=12;");

        // Trailing empty segments are dropped by split, so a final ';' is accepted, but an empty
        // segment such as ";;" counts as a pair and fails the check below.
        String[] kvps = connectionString.split(";");
        int expected = kvps.length;
        HashMap<String, String> ret = new HashMap<>(expected);
        int count = Arrays.stream(kvps).mapToInt(kvp -> {
            String[] splitKvp = kvp.split("=");
            // "key=", "=value" and values containing '=' do not split into exactly two parts and
            // are rejected.
            if (splitKvp.length != 2)
                return 0;
            // Keys are lowercased, so keys differing only in case overwrite each other and the
            // later one wins without failing the count check.
            ret.put(splitKvp[0].toLowerCase(), splitKvp[1]);
            return 1;
        }).sum();

        // Every segment must be a valid pair; one bad segment rejects the whole string rather than
        // skipping it.
        if (count != expected)
            throw new IllegalArgumentException("Invalid connection string. Please supply connection string of the " +
                    "form: bootstrapGateways=localhost:721;maxServerConn=12;");
        return ret;
    }

    /**
     * Hashes a single entrypoint method name or "class.method" string into a 64-bit value taken from
     * the start of its SHA-256 digest.
     * @param invokeOp Op to hash.
     * @return Hash of the Op string.
     */
    public static long hashInvokeString(String invokeOp) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Encoding as UTF-8 makes the hash independent of the platform's default charset.
        byte[] hash = digest.digest(invokeOp.getBytes(StandardCharsets.UTF_8));
        // Only the first 8 of the 32 digest bytes are used.
        return BitConverter.getLong(hash, 0);
    }

    // helper for JSON compatibility for serializing GSON defaults to Base64 strings.
    public static class GsonByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, not
            // JsonParseException.
            return Base64.getDecoder().decode(json.getAsString());
        }

        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
        }
    }
}
