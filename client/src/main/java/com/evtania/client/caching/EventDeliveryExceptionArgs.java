package com.evtania.client.caching;

/**
 * Passed to EventDeliveryExceptionHandler.onException with the key, the cache and the exception
 * from one failed asynchronous event delivery.
 */
public abstract class EventDeliveryExceptionArgs<K, V> {
    /**
     * Returns the key of the object which exception occured on if available. Returns null if there is no key specific to the exception
     * @return key of the object that triggered the exception
     */
    public abstract K getKey();

    /**
     * Returns the cache object which asynchronous event triggered the exception on.
     *
     * @return the cache that raised the exception
     */
    public abstract Cache<K, V> getCache();

    /**
     * Returns the exception thrown when processing the asynchronous event.
     *
     * @return the exception thrown while processing the event
     */
    public abstract Exception getException();
}
