package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

import java.util.Arrays;

/**
 * Represents the reply from the state server indicating the status of a
 * attempting to acquire a lock on an entry. Sets the _lockToken value 
 * to the lock ticket specified by the header. 
 * 
 * */
public class AcquireOrRefreshLockReply extends Reply {
	private final String REP_TYPE = "AcquireOrRefreshLockReply";
	private final LockToken _lockToken;
	private final RequestStatus _requestStatus;
	private final ObjectKey _key;

	/**
	 * A positive return code with any bit of 0xFF0000 set, such as 0x010000, keeps its mapped
	 * status unchanged.
	 */
	AcquireOrRefreshLockReply(MessageHeader header, ObjectKey key, LockToken suppliedLockToken) {
		super(header);
		this._key = key;
		
		int rawReturnCode = header.getReturnCode();
		RequestStatus fromReturnCode = RequestHelper.fromReturnCode(header.getReturnCode());
		if (rawReturnCode > 0 && ((rawReturnCode & 0xFF0000) != 0)) {
			_requestStatus = fromReturnCode;
		} else if (fromReturnCode == RequestStatus.Success) {
			_requestStatus = fromReturnCode;
		} else if (fromReturnCode == RequestStatus.ObjectLocked) {
			if (suppliedLockToken != null && suppliedLockToken.hasValue()) {
				_requestStatus = RequestStatus.LockLostError;
			} else {
				_requestStatus = RequestStatus.ObjectAlreadyLocked;
			}
		} else {
			_requestStatus = fromReturnCode;
		}

		// A granted or refreshed lock (ObjectLocked through the first branch, or Success) carries
		// the header's ticket. Every other outcome gets an empty token.
		if (_requestStatus == RequestStatus.ObjectLocked || _requestStatus == RequestStatus.Success) {
			_lockToken = new LockTokenImpl(header.getLockTicket());
		} else {
			_lockToken = LockToken.emptyLockToken();
		}
	}

	@Override
	public int bytesToRead() {
		return 0;
	}

	@Override
	public void setBody(byte[] body) {
		// AcquireLock response has no body
	}
	
	public String info() {
		return REP_TYPE + _key.getAppId() + Arrays.toString(_key.getKeyBytes());
	}

	/**
	 * @return This method returns a LockToken instance with an approriate value
	 *         for identifying the lock on the object being operated on. The
	 *         LockToken object returned is guaranteed not to be null.
	 */
	public LockToken getLockToken() {
		// ObjectNotFound gets a fresh token rather than the stored one.
		if (this.getRequestStatus() == RequestStatus.ObjectNotFound) {
			return new LockTokenImpl();
		}
		return _lockToken;
	}
	
	public RequestStatus getRequestStatus() {
		return _requestStatus;
	}
}
