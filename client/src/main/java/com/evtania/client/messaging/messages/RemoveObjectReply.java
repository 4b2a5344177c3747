/*
 * Wraps the header of a remove reply, which has no body. Success is renamed ObjectRemoved, and
 * every other mapped code passes through unchanged.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

import java.util.Arrays;

/**
 * Remove object reply from the data grid to the client.
 * 
 */

public class RemoveObjectReply extends Reply {
	private String REP_TYPE = "RemoveObjectReply";
	private ObjectKey _key;
	private RequestStatus _requestStatus;
	
	public RemoveObjectReply(ObjectKey key, MessageHeader messageheader) {		
		super(messageheader);
		_key = key;
		// fromReturnCode throws IllegalArgumentException for an unlisted negative code or the
		// bad-property-spec code, and that exception escapes this constructor and getReply.
		_requestStatus = RequestHelper.fromReturnCode(messageheader.getReturnCode()) == RequestStatus.Success ? 
			RequestStatus.ObjectRemoved : RequestHelper.fromReturnCode(messageheader.getReturnCode());
	}

	@Override
	public int bytesToRead() {
		return 0; // Nothing in reply body
	}

	@Override
	public void setBody(byte[] body) {
		// Nothing to keep
	} 
	
	@Override
	public String info() {
		return REP_TYPE + _key.getAppId() + Arrays.toString(_key.getKeyBytes());
	}
	
	public RequestStatus getRequestStatus() {
		return _requestStatus; 
	}
}
