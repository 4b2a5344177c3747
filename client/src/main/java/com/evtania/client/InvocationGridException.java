package com.evtania.client;

/**
 * Represents the exception that is thrown when an error occurs while working with a IG.
 */
public class InvocationGridException extends Exception {

    /**
     * Constructs a InvocationGridException with the specified exception message.
     * @param msg  The exception message.
     */
    public InvocationGridException(String msg) {
        // No cause is attached, so getCause() returns null.
        super(msg);
    }

    /**
     * Constructs a InvocationGridException with the specified exception message and inner exception.
     * @param msg  The exception message.
     * @param cause  The inner exception.
     */
    public InvocationGridException(String msg, Exception cause) {
        // Only an Exception can be passed as the cause, not an Error.
        super(msg, cause);
    }
}
