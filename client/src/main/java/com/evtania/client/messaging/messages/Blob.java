/*
 * Assembles a serialized block of typed values from a TypedIndexCollection, as either a query blob
 * or a property blob. The constructor picks the mode, reads the hash indexes or query slots, and
 * wraps each value in a nested BlobValue record. The record holds length, flags, type code, a
 * reserved byte and the raw bytes. setup() must run before serialize, because it fills every
 * field: first each value record, then its offset, then the block size, the value count and the
 * eight property parameters.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.util.ArrayUtil;

import java.nio.ByteBuffer;
import java.util.List;

public class Blob extends SossStruct {
	class BlobValue extends SossStruct {
		/**
		 * Bit flags OR'd into _flags, so a value that is both hashed and null gets 0x3.
		 */
		final static int BLOB_VALUE_IS_NULL = 0x1;
		final static int BLOB_VALUE_IS_HASHED = 0x2;

		boolean _isHashed;
		boolean _isNull;
		ValueType _type;
		byte[] _byteValue;

		Unsigned32 _length = new Unsigned32();
		Unsigned16 _flags = new Unsigned16();
		Unsigned8 _type_code = new Unsigned8();
		Unsigned8 _reserved = new Unsigned8();

		Unsigned8[] _value;

		/**
		 * byteValue must be non-null even when isNull is true, because the Unsigned8 slots are
		 * sized from its length.
		 */
		BlobValue(boolean isHashed, boolean isNull, ValueType type, byte[] byteValue) {
			if (byteValue == null) {
				throw new IllegalArgumentException("value cannot be null");
			}
			_isHashed = isHashed;
			_isNull = isNull;
			_type = type;
			_byteValue = byteValue;

			_value = array(new Unsigned8[byteValue.length]);
		}

		/**
		 * Copies the raw bytes into their Unsigned8 slots and derives length, type code and flags
		 * from the constructor inputs.
		 */
		public void setup() {
			int flags = 0;

			for (int i = 0; i < _value.length; i++) {
				_value[i].set(_byteValue[i]);
			}

			_length.set(_value.length);
			_type_code.set((short) _type.getValue());
			if (_isHashed)
				flags |= BLOB_VALUE_IS_HASHED;
			if (_isNull)
				flags |= BLOB_VALUE_IS_NULL;
			_flags.set(flags);
			_reserved.set((short) 0);
		}
	}

	/**
	 * Used only for property blobs, where the constructor rejects a null array.
	 */
	int[] _hashIndexes;
	boolean hasHashQuery = false;
	boolean isQueryBlob;
	int _querySlot;
	int _hashQuerySlot;

	Unsigned32 _block_size = new Unsigned32();
	Unsigned16 _value_count = new Unsigned16();
	Unsigned16 _reserved = new Unsigned16();
	/**
	 * Eight parameter slots; any slot without a real index is set to 0xFFFF.
	 */
	Unsigned16[] _propertyParams = array(new Unsigned16[8]);

	Unsigned32[] _offsets;
	BlobValue[] _values;

	public Blob(TypedIndexCollection tic) {
		if (tic.containsQuery()) {
			isQueryBlob = true;
			_querySlot = tic.getQuerySlot();
			_hashQuerySlot = tic.getHashQuerySlot();
			hasHashQuery = tic.containsHashQuery();
		} else {
			isQueryBlob = false;
			_hashIndexes = tic.getHashIndexes(); // which of the Values in the list below is hashed
			if (_hashIndexes == null) {
				throw new IllegalArgumentException("Property blob should contain hash indexes");
			}
		}

		List<TypedIndexValue> values = tic.getList();
		_offsets = array(new Unsigned32[values.size()]);
		BlobValue[] blobValues = new BlobValue[values.size()];
		for (int i = 0; i < values.size(); i++) {
			TypedIndexValue tiv = values.get(i);
			// Query blobs never mark values as hashed; a property blob marks value i as hashed
			// when i appears in _hashIndexes.
			boolean hashed = !isQueryBlob && ArrayUtil.contains(_hashIndexes, i);
			blobValues[i] = new BlobValue(hashed, tiv.isNull(), tiv.getType(), tiv.getByteValue());
		}
		_values = array(blobValues);
	}

	public void setup() {
		for (int i = 0; i < _values.length; i++) {
			_values[i].setup();
			// Each offset is read after that value's setup, from the position its
			// getByteBufferPosition reports.
			_offsets[i].set(_values[i].getByteBufferPosition());
		}
		_block_size.set(size());
		_value_count.set(_values.length);
		_reserved.set(0);
		// In a query blob, slot 0 holds the hash query slot or 0xFFFF, slot 1 holds the query slot
		// and slot 2 holds 0xFFFF; slots 3 to 7 are not set here.
		if (isQueryBlob) {
			if (hasHashQuery)
				_propertyParams[0].set(_hashQuerySlot);
			else
				_propertyParams[0].set(0xFFFF);
			_propertyParams[1].set(_querySlot);
			_propertyParams[2].set(0xFFFF);
		} else {
			// Example: _hashIndexes {2, -1} yields 2 in slot 0 and 0xFFFF in slots 1 to 7; indexes
			// past the eighth are ignored.
			for (int i = 0; i < 8; i++) {
				if (i < _hashIndexes.length && _hashIndexes[i] >= 0)
					_propertyParams[i].set(_hashIndexes[i]);
				else
					_propertyParams[i].set(0xFFFF);
			}
		}
	}

	@Override
	public void serialize(ByteBuffer buf) {
		super.serialize(buf);
	}

	/**
	 * Prints the bytes as unsigned values in rows of eight; for 16 bytes, j runs 0 to 2, so the
	 * last row is empty.
	 */
	void debugPrintout() {
		ByteBuffer buf = ByteBuffer.allocate(size());
		super.serialize(buf);
		byte[] arr = buf.array();
		System.out.println("Blob Length:" + arr.length + "\n_________________________");
		int j = 0;
		for (j = 0; j < (arr.length / 8 + 1); j++) {
			System.out.print("[" + j + "]:");
			for (int i = 0; i < 8; i++) {
				if ((i + j * 8) < (arr.length)) {
					System.out.print(" "
							+ (arr[i + j * 8] & 0x00FF));
				}
			}
			System.out.print("\n");
		}

		System.out.println("_________________________");
	}
}
