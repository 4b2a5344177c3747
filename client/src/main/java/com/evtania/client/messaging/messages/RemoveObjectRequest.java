/*
 * Builds a remove message for one key, either a plain remove or an unlock-and-remove that carries
 * the caller's lock ticket, and wraps the header-only reply in a RemoveObjectReply. init fills the
 * header and must run before write, header or getReply.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Remove object request from the client to the data grid.
 * 
 */
public class RemoveObjectRequest extends Request<RemoveObjectReply>{
	private final String REQ_TYPE = "RemoveObjectRequest"; 
	private final ObjectKey _key;
	private final MessageTypes _msgType;
	private final LockToken _lockToken;
	private final boolean _enableAsyncWriteThrough;
	private MessageHeader _header;

	public RemoveObjectRequest(ObjectKey key, boolean enableAsyncWriteThrough) {
		this._key = key;
		this._enableAsyncWriteThrough = enableAsyncWriteThrough;
		_msgType = MessageTypes.CLMSG_REMOVE_REQ_MSG;
		// With no token, init sends no lock ticket.
		_lockToken = null;		
	}
	
	public RemoveObjectRequest(ObjectKey key, LockToken lockToken, boolean enableAsyncWriteThrough) {
		this._key = key;
		this._enableAsyncWriteThrough = enableAsyncWriteThrough;
		_msgType = MessageTypes.CLMSG_UNLK_REMOVE_REQ_MSG;
		// A null or empty token is accepted here too; init then sends no ticket even though the
		// message type is unlock-and-remove.
		_lockToken = lockToken;
	}

	@Override
	public void init(MessageHeader header) {
		_header = header;
		_header.setMessageType(_msgType);
		_header.setKey(_key);
		if (_lockToken != null && _lockToken.hasValue()) {
			_header.setLockTicket(_lockToken.value());
		} 
		// param1 is always written: 0 when asynchronous write-through is off,
		// CLMSG_WRITE_ENABLE_WT when it is on.
		int flags = 0;
		if (_enableAsyncWriteThrough) {
			// Asynchronous write-through flag
			flags |= Constants.CLMSG_WRITE_ENABLE_WT;
		}
		header.setParam1(flags);
	}

	@Override
	public RemoveObjectReply getReply(ByteBuffer replyHeader) 
		throws MessageDeserializationException {
		// Header is all that is expected
		_header.deserialize(replyHeader);
		return new RemoveObjectReply(_key, _header);
	}

	@Override
	public ByteBuffer write() {
		// Allocate buffer for header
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
		return REQ_TYPE + _key.getAppId() + Arrays.toString(_key.getKeyBytes());
	}
}
