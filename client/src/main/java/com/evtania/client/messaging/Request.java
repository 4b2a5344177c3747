package com.evtania.client.messaging;

import com.evtania.client.messaging.messages.MessageDeserializationException;
import com.evtania.client.messaging.messages.MessageHeader;

import java.nio.ByteBuffer;

/**
 * Abstract interface for messaged requests
 */
public abstract class Request<T extends Reply> {
    /**
     * Set message header
     *
     * @param header - The request message header.
     */
    public abstract void init(MessageHeader header);

    /**
     * Retrieve a reply object from a message body
     *
     * @param message - The reply message body.
     * @return The reply object.
     * @throws MessageDeserializationException
     */
    public abstract T getReply(final ByteBuffer message) throws MessageDeserializationException;

    /**
     * Write message to a byte buffer
     *
     * @return The written message.
     */
    public abstract ByteBuffer write();

    /**
     * Retrieve message header
     *
     * @return The message header.
     */
    public abstract MessageHeader header();

    /**
     * Retrieve message information
     *
     * @return The message information.
     */
    public abstract String info();
}
