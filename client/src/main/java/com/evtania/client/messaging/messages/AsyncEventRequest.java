/*
 * Builds the request that waits for an async event, reporting how the client handled the previous
 * event and carrying the server's event cookie. After getReply, header() returns the reply's
 * header, not the request's.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Request wrapper for the high-level representation of requesting an
 * asynchronous event. The message requires an authorization ticket.
 * 
 */
public final class AsyncEventRequest extends Request<AsyncEventReply> {

	MessageHeader _header;
	private final String REQ_TYPE = "AsyncEventRequest";
	private final long _stateServerEventCookie;
	private final ObjectKey _key;
	private final AsyncEventResponse _response;

	public AsyncEventRequest(long stateServerEventCookie, ObjectKey key, AsyncEventResponse lastEventDisposition) {
		_stateServerEventCookie = stateServerEventCookie;
		_key = key;
		_response = lastEventDisposition;
	}

	@Override
	public void init(MessageHeader header) {
		this._header = header;
		_header.setMessageType(MessageTypes.CLMSG_ASYNC_REQ_MSG);
		// The previous event's disposition goes in param1; the key is sent only when one is given,
		// and the message carries no body.
		_header.setParam1(_response.value());
		if (_key != null) {
			_header.setKey(_key);
		}
		header.setDataLength(0);
		header.setTotalLength(0);
		header.setUpAuthTicket(0);
		header.setCookie(_stateServerEventCookie);
	}

	@Override
	public AsyncEventReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException {
		// The request header is recycled and replaced by one built from the reply bytes, whereas
		// the lock request parses into its existing header.
		_header.recycle();
		_header = MessageHeader.get(replyHeader);
		return new AsyncEventReply(_header);
	}

	@Override
	public ByteBuffer write() {
		ByteBuffer buffer = ByteBuffer.allocate(_header.size()).order(ByteOrder.nativeOrder());
		_header.serialize(buffer);
		return buffer;
	}

	@Override
	public MessageHeader header() {
		return _header;
	}
	public String info() {
		return REQ_TYPE;
	}
}
