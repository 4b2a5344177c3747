package com.evtania.client.caching;

import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.messaging.messages.ObjectKeyAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * ObjectKey is the base class for all object keys.
 */
public class ObjectKey {
    //region Fields
    private final int _appId;
    /**
     * Set only by the first constructor; the other constructors leave it null.
     */
    private final KeyEncodingResult _keyEncodingResult;
    private final boolean _useKeyHashing;
    private final boolean _isTypedKey;
    private final boolean _ignoreKeyAppId;
    private final byte[] _serializedKey;
    /**
     * The first two constructors store -1 here; only the raw-bytes and adapter constructors take
     * flags from outside.
     */
    private final short _keyFlags;
    //endregion

    /**
     * ObjectKey constructor.
     * @param appId   the application id.
     * @param keyEncodingResult  The result of key encoding.
     * @param useKeyHashing Indicates whether key hashing should be performed.
     */
    public ObjectKey(final int appId, final KeyEncodingResult keyEncodingResult, final boolean useKeyHashing, boolean isTypedKey, boolean ignoreKeyAppId) {
        _appId = appId;
        _keyEncodingResult = keyEncodingResult;
        _useKeyHashing = useKeyHashing;
        _isTypedKey = isTypedKey;
        _ignoreKeyAppId = ignoreKeyAppId;
        // The key bytes are taken from the encoding result, and the result itself is also kept for
        // getKeyEncodingResult().
        _serializedKey = keyEncodingResult.keyBytes();
        _keyFlags = -1;
    }

    public ObjectKey(final int appId, final byte[] keyBytes, final boolean useKeyHashing, boolean isTypedKey, boolean ignoreKeyAppId) {
        _appId = appId;
        _keyEncodingResult = null;
        _useKeyHashing = useKeyHashing;
        _isTypedKey = isTypedKey;
        _ignoreKeyAppId = ignoreKeyAppId;
        _serializedKey = keyBytes;
        _keyFlags = -1;
    }

    /**
     * Builds a key from raw bytes with explicit flags; hashing, typed-key and ignore-app-id are
     * all false.
     */
    public ObjectKey(final int appId, final byte[] serializedKey, short keyFlags) {
        _appId = appId;
        _serializedKey = serializedKey;
        _keyFlags = keyFlags;
        _keyEncodingResult = null;
        _useKeyHashing = false;
        _isTypedKey = false;
        _ignoreKeyAppId = false;

    }

    /**
     * The key stream must hold 1 to 32 bytes. A non-null app name takes precedence over the
     * adapter's app id.
     */
    public ObjectKey(final ObjectKeyAdapter adapter) {
        // adapter cannot be null.
        if (adapter == null) {
            throw new NullPointerException("adapter must not be null.");
        }

        // grab the key bytes.
        try (final InputStream stream = adapter.getKeyByteStream()) {
            // stream length must be greater than zero and at most 32.
            final int keyLength = stream.available();
            if ((keyLength <= 0) || (keyLength > 32)) {
                throw new IllegalArgumentException("adapter.getKeyByteStream() must a stream of bytes of length greater than 0 and less or equal to 32");
            }
            _serializedKey = new byte[keyLength];
            // noinspection ResultOfMethodCallIgnored
            stream.read(_serializedKey);
        } catch (IOException e) {
            // An IOException from available, read or close is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException("unable to read key byte stream", e);
        }

        // An id derived from the name is not range-checked here; only an explicit app id is.
        final String appName = adapter.getAppName();
        if (appName != null) {
            _appId = AppNameFactory.appNameToId(appName);
        } else {
            // also the appId must be non-negative and bounded
            _appId = adapter.getAppId();
            if (!AppNameFactory.isAppIdValid(_appId)) {
                throw new IllegalArgumentException("appId{" + _appId + "} must be non-negative and less than " + 268435455);
            }
        }
        // Unlike the typed-key constructors, flags come from the adapter rather than being -1.
        _keyFlags = adapter.getFlags();

        // this is not a "typed key".
        _keyEncodingResult = null;
        _useKeyHashing = false;
        _isTypedKey = false;
        _ignoreKeyAppId = false;
    }

    /**
     * Retrieve the key encoding result.
     * @return the key encoding result
     */
    public KeyEncodingResult getKeyEncodingResult() {
        return _keyEncodingResult;
    }

    /**
     * Retrieve the application id.
     * @return the application id
     */
    public int getAppId() {
        return _appId;
    }

    /**
     * Retrieve the encoded key bytes.
     * @return a byte array containing the encoded key bytes
     */
    public byte[] getKeyBytes() {
        // This returns the stored array itself, so changes made by a caller show up in this key.
        return _serializedKey;
    }

    /**
     * Indicates whether key hashing has been performed.
     *
     * @return true if key hashing has been performed, else false
     */
    public boolean useKeyHashing() {
        return _useKeyHashing;
    }

    /**
     * Indicates whether the payload being read is a chunk object. Always false for this class.
     * @return true if the value being read is a chunk object, else false.
     */
    public boolean isChunkObject() {
        return false;
    }

    /**
     * Indicates whether the key is a typed key.
     * @return true if the key is a typed key, else false
     */
    public boolean isTypedKey() {
        return _isTypedKey;
    }

    /**
     * Indicates whether the key's own appId should be ignored.
     * @return true if the key's appId should be ignored, else false.
     */
    public boolean ignoreKeyAppId() {
        return _ignoreKeyAppId;
    }

    /**
     * Indicates flags associated with the key.
     * @return bit flags.
     */
    public short getKeyFlags() {
        return _keyFlags;
    }

    /**
     * Copies the key bytes to the specified bytes array starting at the destination index.
     * @param srcIndex  the source index.
     * @param keyBytes  the destination bytes array.
     * @param dstIndex  the destination index.
     * @param length   the length copied.
     */
    public void copyBytesTo(final int srcIndex, final byte[] keyBytes, final int dstIndex, final int length) {
        // System.arraycopy throws IndexOutOfBoundsException if either range exceeds its array.
        System.arraycopy(_serializedKey, srcIndex, keyBytes, dstIndex, length);
    }
}
