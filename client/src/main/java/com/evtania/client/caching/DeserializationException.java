package com.evtania.client.caching;

/**
 * Thrown when an exception occurs while trying to convert binary data into an object.
 *
 */
public class DeserializationException extends CacheException {

    /**
     * Constructor with specified error message.
     * @param msg
     */
    public DeserializationException(String msg) {
        // Passes only the message up to CacheException; this form attaches no cause.
        super(msg);
    }

    /**
     * Constructor with specified error message and wrapped exception.
     * @param msg
     * @param e
     */
    public DeserializationException(String msg, Exception e) { super(msg, e); }

}
