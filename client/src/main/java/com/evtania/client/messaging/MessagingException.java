/*
 * A checked exception, since it extends Exception, so callers must catch or declare it. The
 * two-argument form keeps the underlying cause.
 */
package com.evtania.client.messaging;

/**
 * Thrown when a message cannot be exchanged with the data grid.
 */
public class MessagingException extends Exception {

    public MessagingException() {
        super();
    }

    public MessagingException(String msg) {
        super(msg);
    }

    public MessagingException(String msg, Exception e) {
        super(msg, e);
    }
}
