package com.evtania.client.ighosting;

/**
 * Handler for an {@link InvocationGridSignal}.
 */
public interface InvocationGridSignalHandler {

    /**
     * Signal is sent to client
     * @param signal the signal received
     * @param args the argument sent with the signal
     */
    void onSignal(InvocationGridSignal signal, Object args);
}
