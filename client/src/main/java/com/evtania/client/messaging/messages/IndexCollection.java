/*
 * Holds up to eight index values in fixed slots that stay in place unless a call shifts them, and
 * writes only the occupied slots when externalized. size always reports eight, and get returns
 * null for an empty slot. The methods that change slots are synchronized on the collection.
 * Appending without an index is refused, so values enter only through set or through add at a
 * position.
 */
package com.evtania.client.messaging.messages;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * List of {@link IndexValue} items of a fixed size which are stored sparsely, and can be updated by
 * index.
 *
 */
public final class IndexCollection extends AbstractList<IndexValue> implements List<IndexValue>,
                                                                        Externalizable
{
  private static final long serialVersionUID = 1L;

  /**
   * The max number of index values that can be in a collection.
   */
  public static final int MaxIndexValues = 8;
  private IndexValue[] _items = new IndexValue[MaxIndexValues];

  public IndexCollection() {}

  @Override
  public IndexValue get(int index) {
    checkIndex(index, "index");
    return _items[index];
  }

  @Override
  public synchronized IndexValue set(int index, IndexValue element) {
    checkIndex(index, "index");

    IndexValue previousValue = _items[index];
    _items[index] = element;

    return previousValue;
  }

  @Override
  public int size() {
    return MaxIndexValues;
  }

  @Override
  public synchronized void clear() {
    Arrays.fill(_items, null);
  }

  public synchronized void clearRange(int fromIndex, int toIndex) {
    // Empties slots from fromIndex up to toIndex (exclusive) without shifting; Arrays.fill itself
    // rejects out-of-range bounds.
    Arrays.fill(_items, fromIndex, toIndex, null);
  }

  @Override
  public synchronized boolean isEmpty() {
    for (int i = 0; i < _items.length; i++) {
      if (_items[i] != null) {
        return false;
      }
    }

    return true;
  }

  @Override
  public synchronized IndexValue remove(int index) {
    checkIndex(index, "index");

    IndexValue result = _items[index];
    // Shifts the later slots down one place and empties the last, so remove(2) moves slots 3..7 to
    // 2..6.
    System.arraycopy(_items, index + 1, _items, index, _items.length - (index + 1));
    _items[MaxIndexValues - 1] = null;

    return result;
  }

  @Override
  protected synchronized void removeRange(int fromIndex, int toIndex) {
    checkIndex(fromIndex, "fromIndex");
    // toIndex is exclusive, so it may equal MaxIndexValues; only toIndex - 1 has to be a valid
    // slot, which means an empty range at toIndex 0 fails this check.
    checkIndex(toIndex - 1, "toIndex");
    if (fromIndex > toIndex) {
      throw new IllegalArgumentException("fromIndex > toIndex");
    }

    // Moves the tail down and nulls the vacated end: removing 2..5 moves slots 5..7 to 2..4 and
    // then clears 5..7.
    System.arraycopy(_items, toIndex, _items, fromIndex, _items.length - toIndex);
    Arrays.fill(_items, MaxIndexValues - (toIndex - fromIndex), MaxIndexValues, null);
  }

  @Override
  public synchronized void add(int index, IndexValue element) throws IndexOutOfBoundsException {
    checkIndex(index, "index");
    // Shifts the slots at and after index up by one; the value in slot 7 is lost, since the
    // collection never grows.
    if (index < _items.length - 1) {
      System.arraycopy(_items, index, _items, index + 1, _items.length - index - 1);
    }
    _items[index] = element;
  }

  @Override
  public boolean add(IndexValue o) {
    throw new UnsupportedOperationException("Adding at the end of an IndexCollection is not supported");
  }

  private void checkIndex(int index, String indexName) throws IndexOutOfBoundsException {
    if (!(index >= 0 && index < MaxIndexValues)) {
      throw new IndexOutOfBoundsException(indexName + " must be greater than or equal to zero and less " +
                                          "than " + MaxIndexValues);
    }
  }

  @Override
  public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    this.clear();

    // Expects a count followed by that many index-and-value pairs, as writeExternal produces;
    // slots not listed stay null after the clear above.
    int ivsToRead = in.readInt();
    for (int i = 0; i < ivsToRead; i++) {
      int index = in.readInt();
      this._items[index] = IndexValue.deserialize(in);
    }
  }

  @Override
  public synchronized void writeExternal(ObjectOutput out) throws IOException {
    int ivsToWrite = 0;
    for (int i = 0; i < _items.length; i++) {
      if (_items[i] != null) {
        ++ivsToWrite;
      }
    }

    // Writes the non-null count first so that readExternal knows how many pairs follow.
    out.writeInt(ivsToWrite);
    for (int i = 0; i < MaxIndexValues; i++) {
      IndexValue iv = _items[i];
      if (iv != null) {
        out.writeInt(i);
        iv.writeExternal(out);
      }
    }

  }
}
