package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A client request to the server to clear all data from a zone.
 * 
 */
public class ClearCacheRequest extends Request<ClearCacheReply> {
	private final String REQ_TYPE = "ClearCacheRequest";
	private final int _appId;
	MessageHeader _header;

	/**
	 * Constructor that take the numeric appId to construct the request.
	 * 
	 * @param appId
	 *            application identifier indicating the zone
	 */
	public ClearCacheRequest(int appId) {
		_appId = appId;
	}

	/**
	 * Must run before write() and getReply(), which both use _header.
	 */
	@Override
	public void init(MessageHeader header) {
		_header = header;
		_header.setMessageType(MessageTypes.CLMSG_CLEAR_REQ_MSG);
		_header.setParam1(_appId);
	}

	@Override
	public ClearCacheReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException  {
		// Reuses the request's header object, overwriting it with the reply's fields.
		_header.deserialize(replyHeader);
		return new ClearCacheReply(_header);
	}

	@Override
	public ByteBuffer write() {
		// Header-only request sized exactly to the header, in native byte order.
		ByteBuffer buffer = ByteBuffer.allocate(_header.size()).order(
				ByteOrder.nativeOrder());
		_header.serialize(buffer);
		return buffer;
	}

	@Override
	public MessageHeader header() {
		return _header;
	}

	@Override
	public String info() {
		return REQ_TYPE + _appId;
	}
}
