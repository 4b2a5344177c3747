/*
 * Turns the deserialized header of an object read reply into a request status plus lock and
 * version tokens, and holds the object bytes that arrive later through setBody. The constructor
 * chooses the status once from the raw return code, the data length and the caller's lock token.
 * The token getters return empty tokens for statuses where the caller gained no lock or version.
 * Unlike the metadata reply, the lock token here is built from the raw return code, not the
 * header's lock ticket.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicy;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.VersionTokenImpl;
import com.evtania.client.messaging.Reply;

public class ReadObjectReply extends Reply {
	@SuppressWarnings("unused")
	private final String REP_TYPE = "ReadObjectReply"; 
	private final ObjectKey _key;
	private final LockToken _lockToken;
	private final ReadPolicy _readPolicy;
	private final VersionToken _versionToken;
	private final RequestStatus _requestStatus;
	private final int _datalength;
	private byte [] _value;
	
	public ReadObjectReply(ObjectKey key, MessageHeader messageheader, 
			LockToken suppliedLockToken, VersionToken suppliedVersionToken, ReadPolicy readPolicy) {
		super(messageheader);
		_key = key;
		_datalength = messageheader.getDataLength();
		_readPolicy = readPolicy;
	    int rawReturnCode = messageheader.getReturnCode();
		RequestStatus requestStatusReturnCode = RequestHelper.fromReturnCode(messageheader.getReturnCode());
		// Example: Success becomes ObjectRetrieved, and a positive code with bits in 0x00ff0000
		// that fromReturnCode maps to ObjectLocked becomes ObjectRetrievedAndLocked.
		if ((rawReturnCode > 0 && (0x00ff0000 & rawReturnCode) != 0) || 
				requestStatusReturnCode == RequestStatus.Success) {
			if (requestStatusReturnCode == RequestStatus.ObjectLocked) {
				_requestStatus = RequestStatus.ObjectRetrievedAndLocked;
			} else {
				_requestStatus = RequestStatus.ObjectRetrieved;
			}			
		} else if ((requestStatusReturnCode == RequestStatus.ObjectLocked && _datalength == 0 &&
				suppliedLockToken != null && suppliedLockToken.hasValue())) {
					// No data plus a held lock token means the lock was lost. A null token counts as
					// none held.
					_requestStatus = RequestStatus.LockLostError;
		} else if (requestStatusReturnCode == RequestStatus.ObjectLocked){
				// Locked but with data, or with no held token, means the object is locked by
				// another holder.
				_requestStatus = RequestStatus.ObjectAlreadyLocked;
		} else {
			_requestStatus = requestStatusReturnCode;				
		}
		// When the read took the lock, the raw return code itself becomes the lock token value;
		// every other status gets a token of 0. The version always comes from the header.
		if (_requestStatus == RequestStatus.ObjectRetrievedAndLocked || 
			_requestStatus == RequestStatus.ObjectLocked) {
			_lockToken = new LockTokenImpl(rawReturnCode);
			_versionToken = new VersionTokenImpl(messageheader.getReturnedObjectVersion());
		} else {
			_lockToken = new LockTokenImpl(0);
			_versionToken = new VersionTokenImpl(messageheader.getReturnedObjectVersion());
		}
	} 
	
	@Override
	public int bytesToRead() {
		return _datalength;
	}

	@Override
	public void setBody(byte[] body) {		
		_value = body;		
	} 
	
	@Override
	public String info() {
		return REP_TYPE + _key.getAppId();
	}
	
	public byte[] value(){
		return _value;
	}
	
	public VersionToken getVersionToken() {
		// Not found, locked elsewhere and lost lock all get a new empty token rather than the
		// header value.
		if (getRequestStatus() == RequestStatus.ObjectNotFound
				|| getRequestStatus() == RequestStatus.ObjectAlreadyLocked
				|| getRequestStatus() == RequestStatus.LockLostError) {
			return new VersionTokenImpl();
		}
		return _versionToken;
	}
	
	public LockToken getLockToken() {
		if (getRequestStatus() == RequestStatus.ObjectNotFound || 
				getRequestStatus() == RequestStatus.ObjectAlreadyLocked || 
				getRequestStatus() == RequestStatus.LockLostError) { 
			return new LockTokenImpl();
		}
		return _lockToken;
	}
	public RequestStatus getRequestStatus() {
		return _requestStatus; 
	}	
}
