package com.evtania.client.caching;

public class KeyEncodingResult {
    final byte[] _keyBytes;
    final byte[] _encodedKeyString;

    /**
     * Private and always throwing, so every instance is built with explicit key bytes.
     */
    private KeyEncodingResult() {
        throw new IllegalArgumentException("KeyEncodingResults require a minimum of a byte[] to be constructed.");
    }

    /**
     * Constructs a KeyEncodingResult using the provided keyBytes and a null encoded string.
     * @param keyBytes    The bytes representing the key. Must be non-null and at most 32 bytes.
     */
    public KeyEncodingResult(byte[] keyBytes) {
        // Null or longer than 32 bytes is rejected; shorter arrays, including empty ones, are
        // accepted.
        if (keyBytes == null || keyBytes.length > 32) {
            throw new IllegalArgumentException("Encoded key invalid");
        }

        _keyBytes = keyBytes;
        _encodedKeyString = null;
    }

    /**The constructor that allows assignment of keyBytes and the encodedKeyString.
     *
     * @param keyBytes              The bytes representing the key.
     * @param encodedKeyString      The bytes representing the encodedKeyString.
     */
    public KeyEncodingResult(byte[] keyBytes, byte[] encodedKeyString) {
        // This form skips the null and 32-byte checks of the one-argument constructor.
        _keyBytes = keyBytes;
        _encodedKeyString = encodedKeyString;
    }

    public byte[] encodedKeyString() {
        return _encodedKeyString;
    }

    public byte[] keyBytes() {
        return _keyBytes;
    }
}
