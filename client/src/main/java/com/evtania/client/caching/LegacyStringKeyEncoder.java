/*
 * Maps string keys to hashed key bytes plus their Unicode bytes, and maps key bytes back to
 * strings through a string key cache.
 */
package com.evtania.client.caching;

import com.evtania.client.util.BitConverter;

public class LegacyStringKeyEncoder extends KeyEncoder<String> {
    StringKeyCache _stringCache;

    public LegacyStringKeyEncoder(StringKeyCache stringKeyCache) {
        _stringCache = stringKeyCache;
    }

    @Override
    public String fromBytes(byte[] keyAsBytes) {
        // Hashed keys cannot be reversed, so the original string is looked up in the string key cache
        if (_stringCache != null) {
            return _stringCache.get(keyAsBytes);
        } else {
            // Without a cache there is no way back from hashed bytes, so the lookup fails at once.
            throw new IllegalStateException("Attempted to retrieve string key with no string key cache.");
        }
    }

    @Override
    public KeyEncodingResult encode(String key) {
        byte[] keyBytes = BitConverter.hashString(key);
        byte[] encodedKeyBytes = BitConverter.getBytesUnicode(key);
        // The two-argument constructor skips the null and 32-byte length checks that the
        // one-argument constructor applies.
        return new KeyEncodingResult(keyBytes, encodedKeyBytes);
    }
}
