package com.evtania.client.messaging.messages;

import java.io.InputStream;

/**
 * Supplies the parts of a cache object key. getDisplayString is meaningful only when hasKeyString
 * returns true.
 */
public interface ObjectKeyAdapter {

    String getAppName();

    int getAppId();

    InputStream getKeyByteStream();

    String getDisplayString();

    short getFlags();

    /**
     * Gets the registered accessor factory id.
     *
     * @return the registered factory id
     */
    int getRegisteredAccessorFactoryId();

    /**
     * Determines whether DisplayString value is present and can be retrieved.
     *
     * @return true if DisplayString is can be retrieved from the object.
     */
    boolean hasKeyString();

    /**
     * Determines whether key hashing is used.
     */
    boolean useKeyHashing();

    boolean isChunkObject();
}
