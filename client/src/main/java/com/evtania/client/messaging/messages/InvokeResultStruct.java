/*
 * Parses the fixed part of an invoke reply body: success and failure counts and the result and
 * exception object keys. InvokeReply reads any inline result data from the bytes after this
 * struct.
 */
package com.evtania.client.messaging.messages;

import java.nio.ByteBuffer;

public class InvokeResultStruct extends SossStruct
{
  Signed32 reserved = new Signed32();
  Signed32 num_successful = new Signed32();
  Signed32 num_failed = new Signed32();
  Signed32 reserved1 = new Signed32();

  SossObjKey results_key = inner(new SossObjKey());
  SossObjKey exceptions_key = inner(new SossObjKey());
  
  byte[] bytes;

  private InvokeResultStruct(byte[] bytes)
  {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    deserialize(buf);
    // The bytes are stored after deserializing; the struct's size() marks where trailing data
    // starts.
    this.bytes = bytes;
  }

  static InvokeResultStruct deserialize(byte[] bytes)
  {
    return new InvokeResultStruct(bytes);
  }

  int getNumFailures()
  {
    return num_failed.get();
  }

  int getNumSuccessful()
  {
    return num_successful.get();
  }
}
