package com.evtania.client.messaging;

import com.evtania.client.messaging.io.SocketPool;

/**
 * Subclasses receive the socket pool after each gateway refresh so they can adjust connections to
 * the new topology.
 */
public abstract class GatewayReliantHandler {

    /**
     * Called when the gateway information was refreshed.
     * <p>Any handler that maintains connections or requires knowledge about
     * the topology can override this method to take actions as necessary.</p>
     *
     * @param socketPool the socket pool in use by the handler.
     */
    public abstract void gatewaysRefreshed(SocketPool socketPool);
}
