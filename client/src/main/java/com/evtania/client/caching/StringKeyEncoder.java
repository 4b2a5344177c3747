package com.evtania.client.caching;

import com.evtania.client.util.BitConverter;

import java.nio.charset.StandardCharsets;

public class StringKeyEncoder extends KeyEncoder<String> {
    final StringKeyCache _stringCache;

    public StringKeyEncoder(StringKeyCache stringKeyCache) {
        _stringCache = stringKeyCache;
    }

    /**
     * Attempts to reconstruct a String key from an encoded byte array.
     * @param keyAsBytes the byte array to be converted.
     * @return returns an attempt to a String from a key byte array
     * @throws IllegalStateException when retrieving a string key with no cache defined
     */
    @Override
    public String fromBytes(byte[] keyAsBytes) {
        if (_stringCache != null) {
            return _stringCache.get(keyAsBytes);
        }
        else {
            throw new IllegalStateException("Attempted to retrieve string key with no string key cache.");
        }
    }

    @Override
    public KeyEncodingResult encode(String key) {
        byte[] encodedKeyBytes = key.getBytes(StandardCharsets.UTF_8);
        // The key is the hash of the UTF-8 bytes. The string is recorded locally so fromBytes can
        // return it without a grid read.
        byte[] keyBytes = BitConverter.hashString(encodedKeyBytes);
        _stringCache.put(keyBytes, key);
        return new KeyEncodingResult(keyBytes, encodedKeyBytes);
    }
}
