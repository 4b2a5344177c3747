/*
 * Wraps the header of an event-registration reply and exposes the server epoch from param1, the
 * event cookie and the mapped return status; the reply has no body.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

/**
 * Register for events reply from the data grid to the client.
 * 
 */
public final class RegisterForEventsReply extends Reply {
	@SuppressWarnings("unused")
	private final String REP_TYPE = "RegisterForEventsReply";
	private int _stateServerEpoch = 0;
	private long _stateServerEventCookie = 0L;
	private boolean _isNewServer = false;
	private boolean _isRegistrationRefused = false;
	private RequestStatus _requestStatus;
	
	RegisterForEventsReply(MessageHeader replyHeader){
		super(replyHeader);
		synchronized (RegisterForEventsReply.class.getClass()) {
			_stateServerEventCookie = replyHeader.getCookie();
			// Fields start at zero in each new instance, so this compares against 0. For example,
			// param1 of 5 gives epoch 5 and isNewServer true, while param1 of 0 leaves both at
			// their defaults.
			if (_stateServerEpoch != replyHeader.getParam1()) {				
				_stateServerEpoch = replyHeader.getParam1();
				_isNewServer = true;						
			}
			_requestStatus =RequestHelper.fromReturnCode(replyHeader.getReturnCode());			
		}
	}
	
	public boolean isNewServer(){
		return _isNewServer;
	}
	
	public long getStateServerEventCookie(){
		return _stateServerEventCookie;
	}
	
	public int getStateServerEpoch(){
		return _stateServerEpoch;
	}
	
	public boolean isRegistrationRefused() {
		return _isRegistrationRefused;
	}
	
	@Override
	public int bytesToRead() {
		return 0; // Nothing in body
	}
	
	@Override
	public void setBody(byte[] body) {
	}
	
	public RequestStatus getRequestStatus() {
		return _requestStatus;
	}
	
	@Override
	public String info() {
		
		// The type name, epoch and cookie are joined with no separator.
		return REP_TYPE + _stateServerEpoch + _stateServerEventCookie;
	}
	
}
