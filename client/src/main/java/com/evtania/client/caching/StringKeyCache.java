package com.evtania.client.caching;

import com.google.common.cache.Weigher;
import com.evtania.client.GridConnection;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.caching.util.StringKeyRequestFactory;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.util.BitConverter;

import java.nio.charset.StandardCharsets;

public class StringKeyCache {
    private static final int CONCURRENCY_FACTOR = 4;
    private final GridConnectionImpl _connection;
    private final int _appId;
    private final int _maxSize;
    private final com.google.common.cache.Cache<String, String> _localCache;
    private final boolean _legacy;
    private final boolean _remoteOnly;

    public StringKeyCache(GridConnection connection, String appName, boolean legacy) {
        _connection = (GridConnectionImpl) connection;
        _appId = AppNameFactory.appNameToId(appName);
        // The default local capacity is 10000 entries. Each entry weighs 1, so maximumWeight acts
        // as an entry count.
        _maxSize = 10000;
        _legacy = legacy;
        _localCache = com.google.common.cache.CacheBuilder
                .newBuilder()
                .maximumWeight(_maxSize)
                .concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR)
                .weigher(new Weigher<String, String>() {
                    @Override
                    public int weigh(String key, String value) {
                        return 1;
                    }
                })
                .build();
        _remoteOnly = false;
    }

    /**
     * Constructs a cache for string-to-key mappings.
     *
     * @param connection The grid connection.
     * @param appName    The name used to derive the application id.
     * @param size       A maximum number of strings to keep locally; zero or less disables the local cache.
     * @param legacy     True in case of a legacy client connection, else false.
     */
    public StringKeyCache(GridConnection connection, String appName, int size, boolean legacy) {
        _appId = AppNameFactory.appNameToId(appName);
        _maxSize = size;
        _connection = (GridConnectionImpl) connection;
        _legacy = legacy;
        // A size of zero or less leaves _localCache null, and every get then goes to the grid.
        if (_maxSize > 0) {
            _localCache = com.google.common.cache.CacheBuilder
                    .newBuilder()
                    .maximumWeight(_maxSize)
                    .concurrencyLevel(Runtime.getRuntime().availableProcessors() * CONCURRENCY_FACTOR)
                    .weigher(new Weigher<String, String>() {
                        @Override
                        public int weigh(String key, String value) {
                            return 1;
                        }
                    })
                    .build();

            _remoteOnly = false;
        } else {
            _localCache = null;
            _remoteOnly = true;
        }
    }

    /**
     * Retrieves a string key given the byte encoding of its hashcode as a string.
     *
     * @param serial The byte encoding of the key's hashcode as a string.
     * @return The retrieved string key.
     */
    public String get(byte[] serial) {
        if(_remoteOnly) {
            return retrieve(serial);
        }
        else {
            // Local entries are keyed by the serial bytes decoded as UTF-8.
            String ret = _localCache.getIfPresent(new String(serial, StandardCharsets.UTF_8));

            if (ret == null) {
                ret = retrieve(serial);
            }

            // The empty string that retrieve returns for a key not found is not cached, so a later
            // get asks the grid again.
            if (ret != null && !ret.isEmpty()) {
                _localCache.put(new String(serial, StandardCharsets.UTF_8), ret);
            }

            return ret;
        }
    }

    String retrieve(byte[] serial) {
        try {
            ReadObjectReply reply = _connection.submitRequestSync(StringKeyRequestFactory.getStringKeyRequest(_appId, serial));
            if (reply.getRequestStatus() != RequestStatus.ObjectRetrieved) {
                // Any status other than ObjectRetrieved gives an empty string rather than null; a
                // MessagingException below is thrown on.
                return "";
            }

            // Legacy replies are decoded with BitConverter.getStringFromUnicode; all others are
            // decoded as UTF-8.
            return _legacy ?
                    BitConverter.getStringFromUnicode(reply.value()) :
                    new String(reply.value(), StandardCharsets.UTF_8);

        } catch (MessagingException e) {
            throw new IllegalStateException("Could not retrieve the string key from the grid.", e);
        }
    }

    /**
     * Add a key. The key must have already been added to the grid.
     * @param serial The string hash code.
     * @param key  The key string.
     */
    public void put(byte[] serial, String key) {
        // This only touches the local cache; nothing is sent to the grid, and with the local cache
        // off the call does nothing.
        if(!_remoteOnly) {
            _localCache.put(new String(serial, StandardCharsets.UTF_8), key);
        }
    }
}
