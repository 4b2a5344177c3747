/*
 * Builds the fixed header that announces up to three extra data blocks of a message, and the body
 * that holds those blocks. A caller first runs setup with an optional property spec, encoded key
 * string and parent keys. setup packs whichever of these are present into slots 0, 1 and 2, in
 * that order, and records each slot's type code, byte length and payload kind. serialize then
 * writes the header words in native byte order, and serializeBody joins the payloads in slot order
 * into a buffer sized from the recorded lengths.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class ExtendedDataHeader extends Struct {

  Unsigned32 code = new Unsigned32();
  Unsigned32 reserved0 = new Unsigned32();
  Unsigned32 reserved1 = new Unsigned32();
  Unsigned32 num_blocks = new Unsigned32(); // This is the number of blocks which immediately follow this header
  Unsigned32 buflen0 = new Unsigned32();
  Unsigned32 block_type0 = new Unsigned32();
  Unsigned32 buflen1 = new Unsigned32();
  Unsigned32 block_type1 = new Unsigned32();
  Unsigned32 buflen2 = new Unsigned32();
  Unsigned32 block_type2 = new Unsigned32();

  /**
   * Payload kind that setup chose for each slot; serializeBody switches on these to decide what to
   * write, and Null writes nothing.
   */
  BlockType _block0;
  BlockType _block1;
  BlockType _block2;

  /**
   * Two reusable header buffers: the small one is 8 bytes shorter than the struct, so it has no
   * room for buflen2 and block_type2, which are sent only when there are three blocks.
   */
  ByteBuffer _smallBuffer;
  ByteBuffer _bigBuffer;
  ByteBuffer _buffer;

  byte[] _propertySpec;
  byte[] _encodedKeyString;
  ObjectKey[] _parentKeys;

  public ExtendedDataHeader() {
    initialize();
    _smallBuffer = ByteBuffer.allocate(this.size() - 8).order(ByteOrder.nativeOrder());
    _bigBuffer = ByteBuffer.allocate(this.size()).order(ByteOrder.nativeOrder());
    // Marking position 0 lets serialize rewind each buffer with reset() after it has written the
    // header.
    _smallBuffer.mark();
    _bigBuffer.mark();
  }

  /**
   * Starts with no blocks: every length and type is zero and every slot is Null, so serializeBody
   * on a header that was never set up returns an empty array.
   */
  private void initialize() {
    code.set(Constants.CLMSG_EXTHDR_CODE);
    reserved0.set(0);
    reserved1.set(0);
    num_blocks.set(0);
    buflen0.set(0);
    block_type0.set(0);
    buflen1.set(0);
    block_type1.set(0);
    buflen2.set(0);
    block_type2.set(0);
    _propertySpec = null;
    _encodedKeyString = null;
    _parentKeys = null;
    _block0 = BlockType.Null;
    _block1 = BlockType.Null;
    _block2 = BlockType.Null;
  }

  public byte[] serialize() {
    // Only a count of exactly three selects the full-size buffer; counts of zero, one or two use
    // the short buffer and skip the third slot's words below.
    if (num_blocks.get() == 3) {
      _buffer = _bigBuffer;
    } else {
      _buffer = _smallBuffer;
    }
    _buffer.putInt((int)code.get());// 0
    _buffer.putInt((int)reserved0.get());// 4
    _buffer.putInt((int)reserved1.get());// 8
    _buffer.putInt((int)num_blocks.get());// 12
    _buffer.putInt((int)buflen0.get());// 16
    _buffer.putInt((int)block_type0.get());// 20
    _buffer.putInt((int)buflen1.get());// 24
    _buffer.putInt((int)block_type1.get());// 28
    if (num_blocks.get() == 3) {
      _buffer.putInt((int)buflen2.get());// 32
      _buffer.putInt((int)block_type2.get());// 36
    }
    // The returned array is the reused buffer's own backing array, so the next serialize call on
    // this header writes over its contents after reset() rewinds to position 0.
    byte[] ret = _buffer.array();
    _buffer.reset();
    _buffer = null;

    return ret;
  }

  public void setup(byte[] propertySpec, byte[] encodedKeyString, ObjectKey[] parentKeys) {
    _propertySpec = propertySpec;
    _encodedKeyString = encodedKeyString;
    _parentKeys = parentKeys;
    // Slots are filled in a fixed order (property spec, then key string, then parents), so each
    // payload takes the lowest slot not used by the ones before it.
    int numBlocks = 0;

    if (propertySpec != null) {
      numBlocks++;
      block_type0.set(Constants.CLMSG_EXTDATA_PROPERTIES);
      buflen0.set(propertySpec.length);
      _block0 = BlockType.Properties;
    }

    if (encodedKeyString != null) {
      if (propertySpec != null) {
        block_type1.set(Constants.CLMSG_EXTDATA_KEYSTRING);
        buflen1.set(encodedKeyString.length);
        _block1 = BlockType.KeyString;
      } else {
        block_type0.set(Constants.CLMSG_EXTDATA_KEYSTRING);
        buflen0.set(encodedKeyString.length);
        _block0 = BlockType.KeyString;
      }
      numBlocks++;
    }

    // Parents form a block only when there are more than two keys; the loop charges 40 bytes per
    // key from index 2 on, so five keys give 3 × 40 = 120 bytes.
    if (parentKeys != null && parentKeys.length > 2) {
      int keyListLen = 0;
      // first two parent keys are already going to be serialized as part of old header..
      for (int i = 2; i < parentKeys.length; i++) {
        keyListLen += 40;
      }

      // Which earlier payloads exist decides the parents slot: with both present it goes in slot
      // 2, with neither in slot 0, and with exactly one in slot 1.
      if (propertySpec != null && encodedKeyString != null) {
        block_type2.set(Constants.CLMSG_EXTDATA_PARENTS);
        buflen2.set(keyListLen);
        _block2 = BlockType.Dependencies;
      } else if (propertySpec == null && encodedKeyString == null) {
        block_type0.set(Constants.CLMSG_EXTDATA_PARENTS);
        buflen0.set(keyListLen);
        _block0 = BlockType.Dependencies;
      } else {
        block_type1.set(Constants.CLMSG_EXTDATA_PARENTS);
        buflen1.set(keyListLen);
        _block1 = BlockType.Dependencies;
      }
      numBlocks++;
    }
    num_blocks.set(numBlocks);
  }

  public byte[] serializeBody() {
    // The size comes from the lengths setup recorded, so setup must run first and each payload
    // must match its recorded length for the puts below to fill the buffer exactly.
    ByteBuffer bodyBuffer = ByteBuffer.allocate((int)(
        buflen0.get() + buflen1.get() + buflen2.get()));

    switch(_block0) {
      case Null: {
        break; 
      }
      case Properties: {
        bodyBuffer.put(_propertySpec);
        break;
      }
      case KeyString: {
        bodyBuffer.put(_encodedKeyString);
        break;
      }
      case Dependencies: {
        // Skips the first two parent keys, matching the count used for the length in setup.
        for (int i = 2; i < _parentKeys.length; i++) {
          ObjectKey key = _parentKeys[i];
          bodyBuffer.put(new SossObjKey(key).array());
        }
        break;
      }
      default: {
        throw new IllegalArgumentException("Unexpected block type encountered when writing extended data to stream (0).");
      }
    }

    switch(_block1) {
      case Null: {
        break; 
      }
      case Properties: {
        bodyBuffer.put(_propertySpec);
        break;
      }
      case KeyString: {
        bodyBuffer.put(_encodedKeyString);
        break;
      }
      case Dependencies: {
        for (int i = 2; i < _parentKeys.length; i++) {
          ObjectKey key = _parentKeys[i];
          bodyBuffer.put(new SossObjKey(key).array());
        }
        break;
      }
      default: {
        throw new IllegalArgumentException("Unexpected block type encountered when writing extended data to stream (1).");
      }
    }

    switch(_block2) {
      case Null: {
        break; 
      }
      case Properties: {
        bodyBuffer.put(_propertySpec);
        break;
      }
      case KeyString: {
        bodyBuffer.put(_encodedKeyString);
        break;
      }
      case Dependencies: {
        for (int i = 2; i < _parentKeys.length; i++) {
          ObjectKey key = _parentKeys[i];
          bodyBuffer.put(new SossObjKey(key).array());
        }
        break;
      }
      default: {
        throw new IllegalArgumentException("Unexpected block type encountered when writing extended data to stream (2).");
      }
    }
    return bodyBuffer.array();
  }
}
