/*
 * Builds an object read message for either one object key or a whole partition, and turns the
 * reply header into a ReadObjectReply. Both constructors only capture settings. init fills the
 * supplied header and must run before write, header or getReply, which all use the stored _header.
 * getReply deserializes the reply into that same header and passes the original tokens on, so the
 * reply can detect a lost lock.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.GeoServerReadMode;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicy;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.VersionTokenImpl;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadObjectRequest extends Request<ReadObjectReply> {
	@SuppressWarnings("unused")
	private final String REQ_TYPE = "ReadObjectRequest"; 
	private final ObjectKey _key;
	private final LockToken _lockToken;
	private final VersionToken _versionToken;
	private final boolean _lockingRequest;
	private final boolean _enableReadThrough;
	private final boolean _enableAsyncReadThrough;
	private final boolean _readPartition;
	private final boolean _readDtStats;
	private final ReadPolicy _readPolicy;
	private MessageHeader _header;
	
	/**
	 *	Creates a read request for the given object.
	 *  
	 *  @param objectKey Key of the object to read.
	 *  @param lockToken Supplied lock token value.
	 *  @param versionToken Supplied version token value.
	 *  @param lockingRequest Flag if this is a locking read request.
	 */
	
	public ReadObjectRequest(
			ObjectKey objectKey, LockToken lockToken, VersionToken versionToken,
			boolean lockingRequest, boolean enableReadThrough, 
			boolean enableAsyncReadThrough, ReadPolicy readPolicy) {
		this._key = objectKey;
		_lockToken = lockToken;
		_versionToken = versionToken;
		_lockingRequest = lockingRequest;
		_enableReadThrough = enableReadThrough;
		_enableAsyncReadThrough = enableAsyncReadThrough;
		_readPartition = false;
		_readDtStats = false;
		_readPolicy = readPolicy;

	}
	
	/**
	 * Partition form: a 16-byte key with the partition written as an int at offset 0 in native
	 * byte order and the rest zero. For example, partition 3 on a little-endian machine gives 03
	 * 00 00 00 followed by twelve zero bytes. The key carries the select-partition flag, and the
	 * request has no locking, no read-through and the default read policy.
	 */
	public ReadObjectRequest(int appId, int partition, boolean ignoreKeyAppId, boolean readDtStats) {
		// Prepare the partition key
		byte[] keybytes = ByteBuffer.allocate(16).order(
				ByteOrder.nativeOrder()).putInt(0, partition).array();
		
		short flags = 0;
		flags |= SossObjKey.FlagValues.SOSSKEY_FLAG_SELECT_PART.value();
		
		this._key = new ObjectKey(appId, keybytes, flags);
		_lockToken = new LockTokenImpl();
		_versionToken = new VersionTokenImpl();
		_lockingRequest = false;
		_enableReadThrough = false;
		_enableAsyncReadThrough = false;
		_readPartition = true;
		_readDtStats = readDtStats;
		_readPolicy = ReadPolicyBuilder.defaultPolicy();
	}
	
	@Override
	public void init(MessageHeader header) {
		_header = header;
		_header.setDataLength(0);
		_header.setKey(_key);
		// Locking reads use their own message type as well as the lock-after-read flag set below.
		_header.setMessageType(_lockingRequest ? 
			MessageTypes.CLMSG_LK_READ_REQ_MSG : MessageTypes.CLMSG_READ_REQ_MSG);
		if (_lockingRequest) {
			_header.lockAfterRead();
			// A token with a value reuses the caller's lock ticket; a null or empty token makes
			// the header set up a new ticket.
			if (_lockToken != null && _lockToken.hasValue()) {
				_header.setLockTicket(_lockToken.value());
			} else {
				_header.setupNewLockTicket();
			}		
		} 		
		if (_versionToken != null && _versionToken.hasValue()) {
			_header.setObjectVersion(_versionToken.version());	
		}
		// If both read-through flags are set, enableReadThrough is called first with false and
		// then with true.
		if (_enableAsyncReadThrough) {
			_header.enableReadThrough(false);
		} 
		if (_enableReadThrough) {
			_header.enableReadThrough(true);
		}
		if (_readPolicy.getGeoServerReadMode() == GeoServerReadMode.Remote) {
			_header.enableRemoteStore(_readPolicy.getGeoServerReadMode() == GeoServerReadMode.Remote);
		}

		// header and _header are the same object here, so the statistics parameter lands in the
		// message being built.
		if (_readDtStats)
			header.setParam2(Constants.CLMSG_READ_DT_STATS);
		// Always set, so reads by key send an explicit false.
		_header.enableReadPartition(_readPartition);
	}

	@Override
	public ReadObjectReply getReply(ByteBuffer replyHeader) 
		throws MessageDeserializationException {
		_header.deserialize(replyHeader);
		return new ReadObjectReply(_key, _header, _lockToken, _versionToken, _readPolicy);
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
		return REQ_TYPE + _key.getAppId();
	}
	
	public boolean isLockingRequest() {
		return _lockingRequest;
	}
	
	public ObjectKey getKey() {
		return _key;
	}
}
