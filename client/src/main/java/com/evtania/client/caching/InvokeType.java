package com.evtania.client.caching;

/**
 * The kind of invocation sent to the grid: an event, a single-object
 * invocation (SMI) or a parallel invocation (PMI).
 */
public enum InvokeType {
    Event,
    /**
     * singleInvoke sends SMI; invokeOnce sends PMI.
     */
    SMI,
    PMI
}
