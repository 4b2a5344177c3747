package com.evtania.client;

/**
 * Represents the exception that occurs when a programmed is using the EventsService on the InvocationGrid server.
 * <p>
 * This exception is raised for authentication issues or if the user does not have sufficient permission to perform the operation.
 *
 */
public class ServiceEventsException extends Exception {

    /**
     * Constructs a ServiceEventsException with the specified exception message.
     * @param msg  The exception message.
     */
    public ServiceEventsException(String msg) {
        // With this constructor, getCause() returns null.
        super(msg);
    }

    /**
     * Constructs a ServiceEventsException with the specified exception message and inner exception.
     * @param msg  The exception message.
     * @param cause  The inner exception.
     */
    public ServiceEventsException(String msg, Exception cause) {
        // The cause is kept so the underlying failure appears in the stack trace; it must be an
        // Exception.
        super(msg, cause);
    }
}
