package com.evtania.client.messaging;

import com.evtania.client.messaging.messages.MessageHeader;

/**
 * Abstract interface for messaged replies
 */
public abstract class Reply {
    /**
     * Header for the reply message.
     */
    protected MessageHeader _replyHeader;

    /**
     * Constructs a reply object from a message header
     *
     * @param header - The reply message header.
     */
    public Reply(MessageHeader header) {
        // The header is stored as given, with no check. Subclasses read it through _replyHeader.
        _replyHeader = header;
    }

    /**
     * Determines the number of bytes needed to satisfy the message body read.
     *
     * @return The number of bytes required to complete the reply.
     */
    public abstract int bytesToRead();

    /**
     * Sets the body of the grid service reply.
     *
     * @param body - The bytes of the message
     */
    public abstract void setBody(byte[] body);

    /**
     * Retrieves information about the reply.
     *
     * @return The string with the reply header information.
     */
    public abstract String info();

    /**
     * Retrieves the reply message header.
     *
     * @return The message header.
     */
    public MessageHeader header() {
        // Returns the constructor's header unless a subclass has reassigned the protected field.
        return _replyHeader;
    }
}
