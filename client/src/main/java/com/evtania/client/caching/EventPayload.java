/*
 * Holds an event's info string and payload bytes for passing around. toString prints every payload
 * byte through Arrays.toString, so large payloads give long strings, and a null payload prints as
 * null.
 */
package com.evtania.client.caching;

import java.util.Arrays;

public class EventPayload {
    private String _eventInfo;
    private byte[] _payload;

    public EventPayload(String eventInfo, byte[] payload) {
        _eventInfo = eventInfo;
        _payload = payload;
    }

    public String getEventInfo() {
        return _eventInfo;
    }

    public byte[] getPayload() {
        return _payload;
    }

    @Override
    public String toString() {
        return "EventPayload{" +
                "_eventInfo='" + _eventInfo + '\'' +
                ", _payload=" + Arrays.toString(_payload) +
                '}';
    }
}
