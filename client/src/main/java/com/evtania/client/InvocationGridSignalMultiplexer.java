package com.evtania.client;

import com.evtania.client.messaging.messages.ServerEvent;

/**
 * This handler is called to support interruptible operations.
 * <p>
 * It receives invocation grid signal events for the invocation grid it is waiting on.
 */
public interface InvocationGridSignalMultiplexer
{
    /**
     * Handles a delivered invocation grid signal event.
     *
     * @param eventType The delivered event.
     * @param eventArgs The signal's event arguments, or null.
     */
    void handleInvocationGridEvent(ServerEvent eventType, Object eventArgs);

    /**
     * Value of the invocation grid ID that is to receive this event.
     *
     * @return ID of the invocation grid being awaited.
     */
    long getInvocationGridId();
}
