/*
 * Converts a fixed-layout record to and from a native-order byte array: a name, a signed id,
 * flags, JVM parameters and a library path. Each string occupies a fixed, zero-padded field, so
 * every field sits at a constant offset and serialize and deserialize must keep the same order.
 */
package com.evtania.client.messaging.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javolution.io.Struct;

/**
 * Fixed-size native layout with a name, id, flags, JVM parameters and a library path.
 */
public class IgObj extends Struct {
  public static final int GRID_NAME_LENGTH = 256;
  public static final int DEPENDENCY_NAME_LENGTH = 256;
  public static final int JVM_PARAMS_LENGTH  = 1024;
  public static final int HSLIB_PATH_LENGTH  = 128;

  UTF8String name = new UTF8String(GRID_NAME_LENGTH);
  Signed32 ig_id = new Signed32();
  Unsigned32 flags = new Unsigned32();
  UTF8String jvmParams = new UTF8String(JVM_PARAMS_LENGTH);
  UTF8String hServerLibPath = new UTF8String(HSLIB_PATH_LENGTH);

  /**
   * Used only by deserialize, which fills every field itself.
   */
  private IgObj() { }

  /**
   * Creates a new IgObj instance
   *
   */
  public IgObj(String name, long igId, long flags) {
    this.name.set(name);
    // The long id is narrowed to its low 32 bits.
    this.ig_id.set((int)igId);
    this.flags.set(flags);
  }

  public byte[] serialize() {
    ByteBuffer buffer = ByteBuffer.allocate(this.size()).order(ByteOrder.nativeOrder());

    // Each string is copied into a zero-filled buffer of its field length; UTF-8 bytes longer than
    // the field make put throw BufferOverflowException.
    byte[] nameBuf = ByteBuffer.allocate(GRID_NAME_LENGTH).put(this.name.get().getBytes(StandardCharsets.UTF_8)).array();
    buffer.put(nameBuf);
    buffer.putInt(this.ig_id.get());
    buffer.putInt((int)flags.get());

    byte[] jvmParamBuf = ByteBuffer.allocate(JVM_PARAMS_LENGTH).put(this.jvmParams.get().getBytes(StandardCharsets.UTF_8)).array();
    buffer.put(jvmParamBuf);
    byte[] hServerLibBuf = ByteBuffer.allocate(HSLIB_PATH_LENGTH).put(this.hServerLibPath.get().getBytes(StandardCharsets.UTF_8)).array();
    buffer.put(hServerLibBuf);
    return buffer.array();
  }

  public static IgObj deserialize(byte[] bytes) {
    ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    IgObj obj = new IgObj();
    byte[] nameAsBytes = new byte[GRID_NAME_LENGTH];
    buffer.get(nameAsBytes, 0, GRID_NAME_LENGTH);
    // Decodes the whole fixed field, so the zero padding after the text stays in the resulting
    // String.
    obj.name.set(new String(nameAsBytes, StandardCharsets.UTF_8));
    obj.ig_id.set(buffer.getInt());
    obj.flags.set(buffer.getInt());
    byte[] jvmParamsAsBytes = new byte[JVM_PARAMS_LENGTH];
    buffer.get(jvmParamsAsBytes, 0, JVM_PARAMS_LENGTH);
    obj.jvmParams.set(new String(jvmParamsAsBytes, StandardCharsets.UTF_8));
    byte[] hServerLibPathAsBytes = new byte[HSLIB_PATH_LENGTH];
    buffer.get(hServerLibPathAsBytes, 0, HSLIB_PATH_LENGTH);
    obj.hServerLibPath.set(new String(hServerLibPathAsBytes, StandardCharsets.UTF_8));
    return obj;
  }
}
