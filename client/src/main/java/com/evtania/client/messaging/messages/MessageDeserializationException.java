/*
 * Messaging exception for reply bytes that cannot be deserialized; getReply in InvokeRequest
 * declares it. Its constructors take no arguments, a message, or a message with a cause, and pass
 * them to the superclass.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.MessagingException;

public class MessageDeserializationException extends MessagingException
{
  private static final long serialVersionUID = 1L;

  public MessageDeserializationException()
  {
    super();
  }

  public MessageDeserializationException(String message, Exception cause)
  {
    super(message, cause);
  }

  public MessageDeserializationException(String message)
  {
    super(message);
  }
}
