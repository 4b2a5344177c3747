package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

/**
 * This is response message provided from the server with response of
 * clearCache request.
 */

public class ClearCacheReply extends Reply {
	private final String REP_TYPE = "ClearCacheReply";
	private final RequestStatus _requestStatus;
	private final int _appId;

	/**
	 * Constructor that take a reply header from server, and parse the header
	 * to get the appId and related RequestStatus.
	 * 
	 * @param header message header from server
	 */
	public ClearCacheReply(MessageHeader header) {
		super(header);
		_appId = header.getParam1();
		// Return code 1 maps straight to CacheCleared. Every other code goes through the general
		// mapping.
		_requestStatus = (header.getReturnCode() == Constants.CLMSG_SUCCESS) ? RequestStatus.CacheCleared : RequestHelper.fromReturnCode(header.getReturnCode());
	}

	@Override
	public int bytesToRead() {
		// The reply is header-only, so there are no body bytes.
		return 0;
	}

	@Override
	public void setBody(byte[] body) {
	}

	@Override
	public String info() {
		// The app id is appended with no separator.
		return REP_TYPE + _appId;
	}

	public RequestStatus getRequestStatus() {
		return _requestStatus;
	}

}
