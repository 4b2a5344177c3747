/*
 * Abstract filter that matches the cache object's Tags property against a list of tags, which the
 * application's tag map turns into a sparse bitmap. setupFilter registers that bitmap as a query
 * value and emits a five-byte instruction whose opcode subclasses choose through getCode.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;
import com.evtania.client.messaging.messages.SparseBitmap;
import com.evtania.client.messaging.messages.TagMap;
import com.evtania.client.messaging.messages.TypedIndexValue;
import com.evtania.client.messaging.messages.ValueType;
import com.evtania.client.util.BitConverter;

import java.util.Arrays;

abstract class TagsFilter extends Filter
{
	private final static String tagPropertyName = "Tags";
	String[] tags;

	public TagsFilter(String... tags)
	{
		// Only null is rejected; an empty tag array is passed on to the tag map.
		if (tags == null)
			throw new IllegalArgumentException("Tag list cannot be null");

		this.tags = tags;
	}

	@Override
	public ByteQuery setupFilter(QueryContext qc) throws CacheObjectAttributeException
	{
		SparseBitmap sb;

		// Builds the sparse bitmap corresponding to the tags of the application's tag map
		try
		{
			sb = TagMap.getTagMap(qc.getAppId()).getBitsCorrespondingTo(Arrays.asList(tags));
		} catch (Exception e)
		{
			// Any failure from the tag map lookup or bitmap build is reported as this exception.
			throw new CacheObjectAttributeException("Unable to generate sparse bitmap for tag list");
		}

		int slotNumber = qc.getSlotNumber(tagPropertyName);
		ValueType type = qc.getValueType(tagPropertyName);

		// The Tags slot must be non-negative and must hold a sparse bitmap, or the filter cannot
		// be applied.
		if (slotNumber < 0 || type != ValueType.SPARSEBITMAP)
		{
			throw new CacheObjectAttributeException("Invalid tag holder");
		}

		int querySlotNumber = 0;
		try
		{
			querySlotNumber = qc.addTypeValue(new TypedIndexValue(type, sb));
		} catch (IllegalArgumentException e)
		{
			throw new CacheObjectAttributeException("Index value in filter is of wrong type", e);
		}

		return new ByteQuery(getBytecode(slotNumber, querySlotNumber));
	}


	/**
	 * Layout is the opcode, then the first two bytes of each converted slot number, five bytes in
	 * all.
	 */
	byte[] getBytecode(int firstSlotNumber, int secondSlotNumber)
	{
		byte[] firstSlotBytes = BitConverter.getBytes(firstSlotNumber);
		byte[] secondSlotBytes = BitConverter.getBytes(secondSlotNumber);
		return new byte[]
		{ getCode().getValue(), firstSlotBytes[0], firstSlotBytes[1], secondSlotBytes[0], secondSlotBytes[1] };
	}


	public abstract QueryContext.OP_CODE getCode();
}
