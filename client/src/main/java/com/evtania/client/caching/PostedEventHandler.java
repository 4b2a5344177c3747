/*
 * Callback that receives a posted event's payload together with the key it was posted for.
 */
package com.evtania.client.caching;

public interface PostedEventHandler<K> {
    void onMessage(K objectKey, EventPayload payload);
}
