/*
 * Signals a failed conversion of an object into bytes. As a CacheException, a handler for cache
 * errors also catches it. The two-argument constructor keeps the underlying exception as the
 * cause.
 */
package com.evtania.client.caching;

/**
 * Thrown when an exception occurs while trying to convert an object into binary data.
 *
 */
public class SerializationException extends CacheException {

    /**
     * Constructor with specified error message.
     * @param msg
     */
    public SerializationException(String msg) {
        super(msg);
    }

    /**
     * Constructor with specified error message and wrapped exception.
     * @param msg
     * @param e
     */
    public SerializationException(String msg, Exception e) { super(msg, e); }

}
