package com.evtania.client.caching;

/**
 * Subclass this to observe failures raised on the event delivery thread pool.
 */
public abstract class EventDeliveryExceptionHandler<K, V> {
    /**
     *  Called when an exception is thrown while processing asynchronous delegates on the event delivery thread pool
     * @param args Exception arguments
     */
    public abstract void onException(EventDeliveryExceptionArgs<K, V> args);
}
