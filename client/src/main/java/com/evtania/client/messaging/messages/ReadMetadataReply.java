/*
 * Turns the deserialized header of a metadata read reply into a request status, a lock token and a
 * version token, and later holds the body bytes. The constructor fixes the status once, from the
 * return code, the data length and the caller's lock token. The token getters then replace the
 * stored tokens with empty ones for statuses that give the caller none. The messaging layer reads
 * bytesToRead() bytes and passes them to setBody, so value() is null until then.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicy;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.VersionTokenImpl;
import com.evtania.client.messaging.Reply;

import java.util.Arrays;

public class ReadMetadataReply extends Reply {
	@SuppressWarnings("unused")
	private final String REP_TYPE = "ReadMetadataReply"; 
	private final ObjectKey _key;
	private final LockToken _lockToken;
	private final ReadPolicy _readPolicy;
	private final VersionToken _versionToken;
	private final RequestStatus _requestStatus;
	private final int _datalength;
	private byte [] _value;
	
	public ReadMetadataReply(ObjectKey key, MessageHeader messageheader, 
			LockToken suppliedLockToken, VersionToken suppliedVersionToken, ReadPolicy readPolicy) {
		super(messageheader);
		_key = key;
		_datalength = messageheader.getDataLength();
		_readPolicy = readPolicy;
		int rawReturnCode = messageheader.getReturnCode();
		RequestStatus requestStatusReturnCode = RequestHelper.fromReturnCode(messageheader.getReturnCode());
		// A positive code with any bit of 0x00ff0000 set counts as a retrieval even though
		// fromReturnCode maps every unlisted code of zero or more to ObjectLocked, which here
		// gives ObjectRetrievedAndLocked; plain Success gives ObjectRetrieved.
		if ((rawReturnCode > 0 && (0x00ff0000 & rawReturnCode) != 0) || 
				requestStatusReturnCode == RequestStatus.Success) {
			if (requestStatusReturnCode == RequestStatus.ObjectLocked) {
				_requestStatus = RequestStatus.ObjectRetrievedAndLocked;
			} else {
				_requestStatus = RequestStatus.ObjectRetrieved;
			}			
		} else if ((requestStatusReturnCode == RequestStatus.ObjectLocked && _datalength == 0 &&
				suppliedLockToken != null && suppliedLockToken.hasValue())) {
					// A locked result with no data, when the caller held a lock token, means the
					// lock was lost. A null token counts as none held.
					_requestStatus = RequestStatus.LockLostError;
		} else if (requestStatusReturnCode == RequestStatus.ObjectLocked){
				// A locked result that has data, or where no token was held, means another holder
				// has the lock.
				_requestStatus = RequestStatus.ObjectAlreadyLocked;
		} else {
			_requestStatus = requestStatusReturnCode;				
		}	
		// Both tokens come from the header whatever the status, using the lock ticket and the
		// returned version; the getters below mask them.
		_lockToken = new LockTokenImpl(messageheader.getLockTicket());
		_versionToken = new VersionTokenImpl(messageheader.getReturnedObjectVersion());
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
		return REP_TYPE + _key.getAppId() + Arrays.toString(_key.getKeyBytes());
	}
	
	public byte[] value(){
		return _value;
	}
	
	public VersionToken getVersionToken() {
		if (getRequestStatus() == RequestStatus.ObjectNotFound) {
			return new VersionTokenImpl();
		}
		return _versionToken;
	}
	
	public LockToken getLockToken() {
		// A missing object, or one locked by another holder, gives the caller no lock, so a new
		// empty token is returned instead of the header's ticket.
		if (getRequestStatus() == RequestStatus.ObjectNotFound || 
				getRequestStatus() == RequestStatus.ObjectAlreadyLocked) { 
			return new LockTokenImpl();
		}
		return _lockToken;
	}
	public RequestStatus getRequestStatus() {
		return _requestStatus; 
	}	
}
