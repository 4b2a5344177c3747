/*
 * Builds and reads invoke parameter objects: createParamKey makes a random key in the system app,
 * encodeInvokeParams packs an operation string and optional payload into one byte array,
 * decodeInvokeParams splits that array back, and getParamValue reads a stored value through the
 * messaging service.
 */
package com.evtania.client.caching.util;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.GridMessagingService;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.messaging.messages.SossObjKey;
import com.evtania.client.util.BitConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InvokeParamObjectFactory 
{
	private static final int INT_SIZE = 4;
	
	/**
	 * Sends a synchronous read and returns the value only when the status is ObjectRetrieved; any
	 * other status yields null.
	 */
	public static byte[] getParamValue(GridMessagingService svc, ObjectKey key) throws MessagingException
	{
		ReadObjectRequest readObjectRequest = new ReadObjectRequest(key, null, null, false, false, false, new ReadPolicyBuilder().build());
		ReadObjectReply reply = svc.sendRequestSync(readObjectRequest);
		return reply.getRequestStatus() == RequestStatus.ObjectRetrieved ? reply.value(): null;
	}

	public static ObjectKey createParamKey() {		
		// two constant header ints, two zero ints, then the random UUID bytes
		int appId = Constants.SOSSLIB_SYSTEM_APP_ID;
		// A fresh random UUID fills the bytes after the 16 header bytes, so keys differ from call
		// to call within the 32-byte buffer.
		byte[] randomKey = BitConverter.getBytes(UUID.randomUUID()); 
		byte[] bytes = ByteBuffer.allocate(8*INT_SIZE)
				.order(ByteOrder.nativeOrder())
				.putInt(Constants.SOSSLIB_OBJID_PARAMS)
				.putInt(-1111680743)
				.putInt(0)
				.putInt(0)
				.put(randomKey, 0, randomKey.length)
				.array();
		short flags = 0;
		flags |= SossObjKey.FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value();
		return new ObjectKey(appId, bytes, flags);
		
	}

	// first four bytes hold the length of the encoded invoke info, followed by the info and the optional payload
	public static DecodedInvokeParams decodeInvokeParams(byte[] encodedParam) {
		
		byte[] temp;
		int bytesRead;
		byte []utf8Info = null;
		int infoLen = 0;
		
		// read the first int as the length in bytes of encoded invoke Info
		temp = new byte[INT_SIZE];
		ByteArrayInputStream stream = new ByteArrayInputStream(encodedParam);
		bytesRead = stream.read(temp,0,INT_SIZE);
		// The prefix is read in native order, matching how encodeInvokeParams writes it; e.g. a
		// length of 2, then 'o','p', then one byte 9 decode to info "op" and payload {9}.
		infoLen = ByteBuffer.wrap(temp).order(ByteOrder.nativeOrder()).getInt();
		
		// read the second bytes as the encoded invoke Info
		temp = new byte[infoLen];
		bytesRead = stream.read(temp,0,infoLen);
		utf8Info = ByteBuffer.wrap(temp).order(ByteOrder.nativeOrder()).array();		

		
		// Whatever remains after the info is the payload; an empty remainder gives a null payload,
		// so an empty param and a null param decode alike.
		int toRead = stream.available();
		if ( toRead != 0)
		{
			// data was provided as part of invoker object
			temp = new byte[toRead];
			bytesRead = stream.read(temp,0,toRead);
		}
		else
		{
			temp = null;
		}

		String info  = new String(utf8Info, StandardCharsets.UTF_8);		
		byte[] payload = null;
		if ( temp != null)
		{
			payload = ByteBuffer.wrap(temp).order(ByteOrder.nativeOrder()).array();
		}	
		
		try {
			stream.close();
		} catch (IOException e) {
		}
		
		return new DecodedInvokeParams(info, payload);
	}

	/**
	 * Output is the info length as four native-order bytes, the UTF-8 info, then the param bytes
	 * if present; e.g. "op" with a 3-byte param gives 4 + 2 + 3 = 9 bytes.
	 */
	public static byte[] encodeInvokeParams(String invokeOp, byte[] param)
	{
		// array() returns the wrapped bytes as they are, so the order setting does not reorder
		// them.
		byte []utf8Info = ByteBuffer.wrap(invokeOp.getBytes(StandardCharsets.UTF_8)).order(ByteOrder.nativeOrder()).array();		
		byte []infoLenBytes = ByteBuffer.allocate(INT_SIZE)
				.order(ByteOrder.nativeOrder())
				.putInt(utf8Info.length)
				.array();
		
		if (param != null)
		{
			byte[] payload = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).array();		
			int size = INT_SIZE + utf8Info.length + payload.length;
			
			return ByteBuffer.allocate(size)
					.put(infoLenBytes)
					.put(utf8Info)
					.put(payload)
					.array();
		}
		else
		{
			int size = INT_SIZE + utf8Info.length;
			return ByteBuffer.allocate(size)
					.put(infoLenBytes)
					.put(utf8Info)
					.array();
		}
	}

}
