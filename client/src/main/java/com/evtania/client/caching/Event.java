/*
 * A serializable pair of an info string and payload bytes. The getters return the stored
 * references, so callers share the same array.
 */
package com.evtania.client.caching;

import java.io.Serializable;

/**
 * Generic POJO for Events
 */
public class Event implements Serializable {

    private String _info;
    private byte[] _payload;

    public Event(String info, byte[] payload) {
        _info = info;
        _payload = payload;
    }

    public String getInfo() {
        return _info;
    }

    public byte[] getPayload() {
        return _payload;
    }

}
