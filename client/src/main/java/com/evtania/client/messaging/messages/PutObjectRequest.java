/*
 * Encodes a put for one key. init turns the builder's flags, create policy, tokens and parent keys
 * into header fields, picks the status the reply will report, and sizes the send buffer. write
 * then lays out the header, extended header, metadata, object and extended body in native byte
 * order. getReply decodes the reply into the same header object and builds a PutObjectReply that
 * carries the chosen status. init must run before write and getReply, because both read the
 * header, buffer size and status it sets.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.BackingStoreMode;
import com.evtania.client.caching.CreatePolicy;
import com.evtania.client.caching.GeoServerCoherencyPolicy;
import com.evtania.client.caching.GeoServerPullPolicy;
import com.evtania.client.caching.GeoServerPushPolicy;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.PreemptionPriority;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.TimeoutType;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class handles serialization of PutObjectRequests and deserialization
 * of their replies. See {@link com.evtania.client.messaging.Request}
 * 
 */
public class PutObjectRequest extends Request<PutObjectReply> {

    private final String REQ_TYPE = "PutObjectRequest";

    private final ObjectKey _key;

    private final VersionToken _version;

    private final LockToken _lockToken;

    private final byte[] _object;

    private final byte[] _metadata;

    private final byte[] _propertySpec;

    private final boolean _enableAsyncWriteThrough;

    private final boolean _objectMustExist;

    private final boolean _updateLockedObject;

    private final boolean _unlockOnUpdate;

    private final boolean _updateIfSameVersion;

    private final boolean _objectMustNotExist;

    private final boolean _putLockOnCreate;

    private final boolean _isHServerRequest;

    private final boolean _enableReplication;

    /**
     * Written to param3 only when the request is an HServer request.
     */
    private final int _chunkKeyCount;

    /**
     * Always written to the header's reserved0 field by init.
     */
    private final int _effectiveChunkSize;

    private final ObjectKey[] _parentKeys;

    private final CreatePolicy _policy;

    /**
     * Supplied by init; getReply later decodes the reply into this same object.
     */
    private MessageHeader _header;

    private ExtendedDataHeader _extHeader;

    private byte[] _extHeaderAsBytes;

    /**
     * Set by init for update-locked and lock-on-create requests, and it decides whether a lock
     * ticket goes into the header.
     */
    private boolean _isLockingRequest;

    private boolean _isPutRequest;

    /**
     * Total length plus header size, computed by init and used by write as the buffer's capacity.
     */
    private int _bufferSize;
    
    // Status reported by the reply in place of a plain success.
    private RequestStatus _transformOnSuccess = null;

    /**
     * Package-private; PutObjectRequestBuilder.build supplies every argument.
     */
    PutObjectRequest(ObjectKey key, VersionToken version,
            LockToken lockToken, byte[] object, byte[] metadata,
            byte[] propertySpec, boolean enableAsyncWriteThrough,
            boolean objectMustExist, boolean updateLockedObject,
            boolean unlockOnUpdate, boolean updateIfSameVersion,
            boolean objectMustNotExist, boolean putLockOnCreate, 
            boolean isHServerRequest, boolean enableReplication,
            CreatePolicy policy, ObjectKey[] parentKeys, 
            int chunkKeyCount, int effectiveChunkSize) {

        _key = key;
        _version = version;
        _lockToken = lockToken;
        _object = object;
        _metadata = metadata;
        _propertySpec = propertySpec;
        _enableAsyncWriteThrough = enableAsyncWriteThrough;
        _objectMustExist = objectMustExist;
        _updateLockedObject = updateLockedObject;
        _unlockOnUpdate = unlockOnUpdate;
        _updateIfSameVersion = updateIfSameVersion;
        _objectMustNotExist = objectMustNotExist;
        _putLockOnCreate = putLockOnCreate;
        _isHServerRequest = isHServerRequest;
        _enableReplication = enableReplication;
        _policy = policy;
        _parentKeys = parentKeys;
        _chunkKeyCount = chunkKeyCount;
        _effectiveChunkSize = effectiveChunkSize;
    }

    /**
     * Gathers all flag bits in objectFlags and writes them to param1 once, near the end. It also
     * picks the status the reply reports and sizes the write buffer, so it must run before write()
     * and getReply().
     */
    @Override
    public void init(MessageHeader header) {
        _header = header;
        _header.setMessageType(MessageTypes.CLMSG_PUT_REQ_MSG);
        _header.setKey(_key);

        int objectFlags = 0;

        if (_enableAsyncWriteThrough) {
            objectFlags |= Constants.CLMSG_WRITE_ENABLE_WT;
        }

        // An update takes precedence: with objectMustExist set, objectMustNotExist and
        // putLockOnCreate are never read, and the update-locked and same-version options matter
        // only inside this branch.
        if (_objectMustExist) {
            objectFlags |= Constants.CLMSG_UPDATE_ONLY;
            // Report what the update did instead of a plain success.
            _transformOnSuccess = RequestStatus.ObjectUpdated;

            // Example: objectMustExist, updateLockedObject and unlockOnUpdate together set
            // UPDATE_ONLY, UPDATE_LOCKED_OBJ and UNLOCK_ON_UPDATE, and a server Success is
            // reported as ObjectUpdatedAndUnlocked.
            if (_updateLockedObject) {
                objectFlags |= Constants.CLMSG_UPDATE_LOCKED_OBJ;
                _isLockingRequest = true;

                if (_unlockOnUpdate) {
                    objectFlags |= Constants.CLMSG_UNLOCK_ON_UPDATE;
                    _isLockingRequest = true;
                    _transformOnSuccess = RequestStatus.ObjectUpdatedAndUnlocked;
                } else {
                    _transformOnSuccess = RequestStatus.ObjectUpdatedAndLockRetained;
                }
            }

            if (_updateIfSameVersion) {
                objectFlags |= Constants.CLMSG_UPDATE_IF_SAME_VER;
            }
        } else if (!_objectMustNotExist) {
            objectFlags |= 8;
            _isPutRequest = true;
        } else if (_putLockOnCreate) {
            objectFlags |= Constants.CLMSG_LOCK_ON_CREATE;
            _isLockingRequest = true;
            _transformOnSuccess = RequestStatus.ObjectAddedAndLocked;
        } else if (_transformOnSuccess == null) {
            // The object is being added, so the reply reports it as added.
           _transformOnSuccess = RequestStatus.ObjectAdded;
        }

        if (_metadata != null) {
            objectFlags |= Constants.CLMSG_METADATA_INCLUDED;
        }

        // param2 starts at 0 and then holds either the expected version (when there is no policy)
        // or the backing-store interval (for a policy with RefreshAhead or WriteBehind), never
        // both.
        _header.setParam2(0);
        // The builder supplies a default policy, so this branch runs only after
        // withCreatePolicy(null); it sends an infinite timeout and allows replication.
        if (_policy == null) {
            _header.setTimeoutSeconds((int) Constants.INFINITE_TIMEOUT
                    .getSeconds());
            objectFlags |= Constants.CLMSG_OBJ_ALLOW_REPL;

            if (_version.hasValue()) {
                _header.setParam2(_version.version());
            }
        } else {
            objectFlags |= Constants.CLMSG_USE_OBJ_PARAMS;

            _header.setTimeoutSeconds((int) _policy.getObjectTimeout()
                    .getSeconds());

            if (_policy.getTimeoutType() == TimeoutType.Absolute) {
                objectFlags |= Constants.CLMSG_OBJ_ABS_TIMEOUT;
            } else if (_policy.getTimeoutType() == TimeoutType.ResetOnUpdate) {
                objectFlags |= Constants.CLMSG_OBJ_ABS_ON_READ;
            }

            if (_policy.getPreemptionPriority() != PreemptionPriority
                    .NotRemovable) {
                objectFlags |= Constants.CLMSG_OBJ_ALLOW_LRU;
            }

            if (_policy.getGeoServerPushPolicy() == GeoServerPushPolicy
                    .AllowReplication) {
                objectFlags |= Constants.CLMSG_OBJ_ALLOW_REPL;
            }

            if (_policy.getBackingStoreMode() == BackingStoreMode.RefreshAhead) {
                objectFlags |= Constants.CLMSG_OBJ_BS_REFRESHA;
                _header.setParam2((int)_policy.getBackingStoreEventInterval()
                        .getSeconds());
            }
            if (_policy.getBackingStoreMode() == BackingStoreMode.WriteBehind) {
                objectFlags |= Constants.CLMSG_OBJ_BS_WRITEBEH;
                _header.setParam2((int)_policy.getBackingStoreEventInterval()
                        .getSeconds());
            }

            // Parent keys are sent only when there is a policy. The first two go into key1 and
            // key2, and the extended header receives the whole array whenever it is built.
            if (_parentKeys != null && _parentKeys.length > 0) {
                ObjectKey parent1 = _parentKeys[0];
                _header.setKey1(parent1);
                if (_parentKeys.length > 1) {
                    ObjectKey parent2 = _parentKeys[1];
                    _header.setKey2(parent2);
                }
            }

            if (_policy.getGeoServerPullPolicy() ==
                    GeoServerPullPolicy.AllowRemoteAccess) {
                objectFlags |= Constants.CLMSG_OBJ_ALLOW_REMOTE;

                if (_policy.getGeoServerCoherencyPolicy() ==
                        GeoServerCoherencyPolicy.Notify) {

                    objectFlags |= Constants.CLMSG_COH_NOTIFY;

                } else if (_policy.getGeoServerCoherencyPolicy() ==
                        GeoServerCoherencyPolicy.Poll) {

                    objectFlags |= Constants.CLMSG_COH_POLL;
                    // Only the Poll coherency policy sends an interval, in whole seconds in
                    // param4.
                    _header.setParam4((int)_policy.getGeoServerCoherencyInterval()
                            .getSeconds());
                }
            }
        }

        if ((_key.getKeyEncodingResult() != null &&
                _key.getKeyEncodingResult().encodedKeyString() != null) ||
                _propertySpec != null || (_parentKeys != null && _parentKeys.length > 2)) {
            // The extended header carries the property spec, the encoded
            // key string and any parent keys beyond the first two.
            objectFlags |= Constants.CLMSG_USE_EXT_DATA;
            _extHeader = new ExtendedDataHeader();
            _extHeader.setup(_propertySpec, _key.getKeyEncodingResult() != null
                            ? _key.getKeyEncodingResult().encodedKeyString() : null, _parentKeys);
        }

        // Only locking requests carry a ticket. A token with no value makes the header set up a
        // new ticket, a token with a value reuses that value, and a null token sets neither.
        if (_isLockingRequest) {
            if (_lockToken != null && !_lockToken.hasValue()) {
                _header.setupNewLockTicket();
            } else if (_lockToken != null && _lockToken.hasValue()) {
                _header.setLockTicket(_lockToken.value());
            }
        }

        if (_isHServerRequest) {
            _header.setHServerRequest(true);
            _header.setParam3(_chunkKeyCount);
        }

        // The builder enables replication by default, so this bit appears only when replication is
        // turned off.
        if (!_enableReplication) {
            objectFlags |= Constants.CLMSG_OBJ_USE_NO_REPLICAS;
        }

        // Every branch above has added its bits by now, so the flags are written once and in full.
        _header.setParam1(objectFlags);
        _header.setReserved0(_effectiveChunkSize);
        
        if (_extHeader != null) {
            // Serialized once here so that the bytes write() sends are the same bytes whose length
            // is counted in the total.
            _extHeaderAsBytes = _extHeader.serialize();
        }

        // Worked size: a 100-byte object with 20 bytes of metadata and no extended header gives a
        // total length of 120 and a data length of 100, and the buffer adds header.size() on top.
        int totalLength = _object.length;

        totalLength += (_metadata != null) ? _metadata.length : 0;
        totalLength += (_extHeader != null) ? _extHeaderAsBytes.length : 0;

        if (_extHeader != null) {
            // These counts make room for serializeBody(), which write() appends after the object.
            totalLength += _extHeader.buflen0.get();
            totalLength += _extHeader.buflen1.get();
            totalLength += _extHeader.buflen2.get();
        }

        _header.setTotalLength(totalLength);
        _header.setDataLength(_object.length);

        _bufferSize = totalLength + header.size();
    }

    public ObjectKey getKey() {
        return _key;
    }

    @Override
    public PutObjectReply getReply(ByteBuffer replyHeader)
            throws MessageDeserializationException {
        // Overwrites the fields init set in the shared header with the reply's values.
        _header.deserialize(replyHeader);
        // A replacement status exists for update requests and for must-not-exist creates, but not
        // for a plain put.
        if (_transformOnSuccess != null)
            return new PutObjectReply(_key, _header, _transformOnSuccess);
        else
            return new PutObjectReply(_key, _header);
    }

    @Override
    public ByteBuffer write() {
        // Capacity is exactly the size computed in init; the header and every payload part use
        // native byte order.
        ByteBuffer buffer = ByteBuffer.allocate(_bufferSize).order(ByteOrder.nativeOrder());

        // The parts are written in a fixed order: header, extended header bytes, metadata, object,
        // then the extended body.
        _header.serialize(buffer);

        if (_extHeaderAsBytes != null)
            buffer.put(_extHeaderAsBytes);

        if (_metadata != null)
            buffer.put(_metadata);

        buffer.put(_object);

        if (_extHeader != null)
            buffer.put(_extHeader.serializeBody());

        return buffer;
    }

    @Override
    public MessageHeader header() {
        return _header;
    }

    @Override
    public String info() {
        // Holds only the type name and app id, with no key bytes.
        return REQ_TYPE + _key.getAppId();
    }
}
