package com.evtania.client;

/**
 * The exception that is thrown when an error occurs while connecting to a distributed object store.
 */
public class GridConnectException extends Exception
{
    /**
     * Constructs an GridConnectException with the specified exception message.
     *
     * @param msg
     *        The exception message.
     */
    public GridConnectException(String msg)
    {
        // With this constructor, getCause() returns null.
        super(msg);
    }

    /**
     * Constructs an GridConnectException with the specified exception message and inner exception.
     *
     * @param msg
     *        The exception message.
     * @param cause
     *        The inner exception.
     */
    public GridConnectException(String msg, Exception cause)
    {
        // The cause must be an Exception, so an Error cannot be wrapped through this constructor.
        super(msg, cause);
    }
}
