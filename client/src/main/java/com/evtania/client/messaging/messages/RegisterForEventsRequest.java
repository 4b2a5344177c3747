/*
 * Builds an event-registration message whose header carries a server epoch in param1 and an event
 * cookie, and wraps the reply header in a RegisterForEventsReply. init must be called before
 * write, header or getReply, because they use the header it stores.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RegisterForEventsRequest extends Request<RegisterForEventsReply>{
	private final String REQ_TYPE = "RegisterForEventsRequest";
	final private int _serverEpoch;
	final private boolean _isAuxHandler;
	final private long _cookie;
	private MessageHeader _header;
	
	/**
	 * First-time form: the epoch and cookie are both sent as 0.
	 */
	public RegisterForEventsRequest(boolean isAuxHandler) {
		_serverEpoch = 0;
		_cookie = 0L;
		_isAuxHandler = isAuxHandler;
	}
	
	/**
	 * Form that sends a known epoch and cookie, such as the values a RegisterForEventsReply
	 * exposes.
	 */
	public RegisterForEventsRequest(boolean isAuxHandler, int stateServerEpoch, long stateServerCookie){
		_serverEpoch = stateServerEpoch;
		_cookie = stateServerCookie;
		_isAuxHandler = isAuxHandler;
	}
	
	@Override
	public void init(MessageHeader header) {
		_header = header;
		_header.setMessageType(MessageTypes.CLMSG_REGEV_REQ_MSG);
		// Only auxiliary handlers set this message flag; otherwise init leaves the header flags
		// alone.
		if (_isAuxHandler) {
			_header.setMessageFlags(Constants.CLMSG_FLAG_IS_AUX_EH);
		}
		_header.setParam1(_serverEpoch);
		_header.setCookie(_cookie);		
	}

	@Override
	public RegisterForEventsReply getReply(ByteBuffer replyHeader) 
		throws MessageDeserializationException {

		_header.deserialize(replyHeader);
		return new RegisterForEventsReply(_header);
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
		return REQ_TYPE + _serverEpoch + _cookie;
	}

}
