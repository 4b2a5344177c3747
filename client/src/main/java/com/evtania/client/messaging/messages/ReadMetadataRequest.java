/*
 * Builds a metadata read message for one object key and turns the reply header into a
 * ReadMetadataReply. init must run first: it stores the header and fills in key, message type,
 * lock, version, read-through and remote-store settings. write serializes that header, and
 * getReply deserializes the reply into the same header object before wrapping it. The supplied
 * lock token goes on to the reply so it can tell a lost lock from one held elsewhere.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.GeoServerReadMode;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicy;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ReadMetadataRequest extends Request<ReadMetadataReply> {
	@SuppressWarnings("unused")
	private final String REQ_TYPE = "ReadMetadataRequest"; 
	private final ObjectKey _key;
	private final LockToken _lockToken;
	private final VersionToken _versionToken;
	private final boolean _lockingRequest;
	private final boolean _enableReadThrough;
	private final boolean _enableAsyncReadThrough;
	private final ReadPolicy _readPolicy;
	private MessageHeader _header;
	
	/**
	 *	Creates a metadata read request for the given object.
	 *  
	 *  @param objectKey Key of the object to read.
	 *  @param token Supplied lock token value.
	 *  @param versionToken Supplied version token value.
	 *  @param lockingRequest Flag if this is a locking read request.
	 */
	
	public ReadMetadataRequest(
			ObjectKey objectKey, LockToken token, VersionToken versionToken,
			boolean lockingRequest, boolean enableReadThrough, 
			boolean enableAsyncReadThrough, ReadPolicy readPolicy) {
		this._key = objectKey;
		_lockToken = token;
		_versionToken = versionToken;
		_lockingRequest = lockingRequest;
		_enableReadThrough = enableReadThrough;
		_enableAsyncReadThrough = enableAsyncReadThrough;
		_readPolicy = readPolicy;
	}
	
	@Override
	public void init(MessageHeader header) {
		_header = header;
		// The request is header-only, so the data length is zero and write sends no body.
		_header.setDataLength(0);
		_header.setKey(_key);
		_header.setMessageType(MessageTypes.CLMSG_READMETA_REQ_MSG);
		if (_lockingRequest) {
			_header.lockAfterRead();
			// A token with a value reuses the caller's existing lock ticket; otherwise the header
			// sets up a new one, so a null token acts like an empty one.
			if (_lockToken != null && _lockToken.hasValue()) {
				_header.setLockTicket(_lockToken.value());
			} else {
				_header.setupNewLockTicket();
			}		
		} 		
		if (_versionToken != null && _versionToken.hasValue()) {
			_header.setObjectVersion(_versionToken.version());	
		}
		
		// Asynchronous read-through wins: when both flags are set, the polling variant is never
		// requested.
		if (_enableAsyncReadThrough) {
			_header.enableReadThrough(_enableAsyncReadThrough);
		} else if (_enableReadThrough) {
			_header.enableReadThroughPoll();
		}
		
		// _readPolicy is dereferenced here, so the constructor needs a non-null policy.
		if (_readPolicy.getGeoServerReadMode() == GeoServerReadMode.Remote) {
			_header.enableRemoteStore(true);
		}
	}

	@Override
	public ReadMetadataReply getReply(ByteBuffer replyHeader) 
		throws MessageDeserializationException {
		_header.deserialize(replyHeader);
		return new ReadMetadataReply(_key, _header, _lockToken, _versionToken, _readPolicy);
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
