/*
 * Builds a lock request header that asks for a new lock or, when given a token with a value,
 * refreshes that lock by sending its ticket. init must run first, because it stores the header
 * that write serializes and getReply reuses.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AcquireOrRefreshLockRequest extends Request<AcquireOrRefreshLockReply> {

	private final String REQ_TYPE = "AcquireOrRefreshLockRequest";
	private final ObjectKey _key;
	private final LockToken _lockToken;
	MessageHeader _header;

	public AcquireOrRefreshLockRequest(ObjectKey key) {
		_key = key;
		_lockToken = null;
	}

	public AcquireOrRefreshLockRequest(ObjectKey key, LockToken lockToken) {
		_key = key;
		_lockToken = lockToken;
	}

	@Override
	public void init(MessageHeader header) {
		_header = header;
		_header.setMessageType(MessageTypes.CLMSG_LOCK_REQ_MSG);

		KeyEncodingResult ker = _key.getKeyEncodingResult();
		if (ker == null) {
			_header.setKey(_key);
		} else {
			_header.setKey(_key);
		}

		// A null or empty token counts as no lock held, so the header sets up a new ticket instead
		// of sending an existing one.
		if (_lockToken == null || !_lockToken.hasValue()) {
			_header.setupNewLockTicket();
		} else {
			_header.setLockTicket(_lockToken.value());
		}
	}

	@Override
	public AcquireOrRefreshLockReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException {
		// The reply is parsed into the same header object, and the supplied token is passed on so
		// the reply can tell a lost lock from one already locked elsewhere.
		_header.deserialize(replyHeader);
		return new AcquireOrRefreshLockReply(_header, _key, _lockToken);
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
		return REQ_TYPE + _key.getAppId() + Arrays.toString(_key.getKeyBytes());
	}
}
