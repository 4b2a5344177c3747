package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

/**
 * A class to store the reply to a CompleteInvokeRequest.
 */
public final class CompleteInvokeReply extends Reply {
	private final String REP_TYPE = "CompleteInvokeReply";
	private final RequestStatus _status;

	/**
	 * Status comes only from the header return code, since no body follows.
	 */
	public CompleteInvokeReply(MessageHeader replyHeader) {
		super(replyHeader);
		_status = RequestHelper.fromReturnCode(replyHeader.getReturnCode());
	}

	@Override
	public int bytesToRead() {
		return 0;
	}

	@Override
	public void setBody(byte[] body) {
		// No body to be read; do nothing
	}

	public RequestStatus getRequestStatus() {
		return _status;
	}

	@Override
	public String info() {
		return REP_TYPE;
	}

}
