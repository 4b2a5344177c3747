/*
 * Wraps the header of a put reply for one key and turns its lock ticket, returned version and
 * return code into a lock token, a version token and a status. The reply has no body, so
 * bytesToRead is 0 and setBody ignores its input. When PutObjectRequest supplies a replacement
 * status, getRequestStatus reports it in place of Success, ObjectLocked or ObjectUpdated.
 * getLockToken reads that reported status and returns a new LockTokenImpl once it is
 * ObjectUpdatedAndUnlocked.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.VersionTokenImpl;
import com.evtania.client.messaging.Reply;

import java.util.Arrays;

/**
 * This class provides methods to access an DCache putobject reply from a
 * DCache server instance.
 */
public class PutObjectReply extends Reply {

    private final String REP_TYPE = "PutObjectReply";

    private final ObjectKey _key;
    private final LockToken _lockToken;
    private final VersionToken _versionToken;
    private final RequestStatus _requestStatus;

    private RequestStatus _transform;

    /**
     * Used when the request chose no replacement status; getRequestStatus then returns the status
     * decoded from the return code.
     */
    public PutObjectReply(ObjectKey key, MessageHeader header) {
        super(header);
        _key = key;

        int lockTicket = header.getLockTicket();
        int objectVersion = header.getReturnedObjectVersion();

        _lockToken = new LockTokenImpl(lockTicket);
        _versionToken = new VersionTokenImpl(objectVersion);
        _requestStatus = RequestHelper.fromReturnCode(header.getReturnCode());
    }

    /**
     * A null transform makes this behave like the two-argument constructor, since every branch of
     * getRequestStatus checks for null first.
     */
    public PutObjectReply(ObjectKey key, MessageHeader header,
            RequestStatus transform) {
        super(header);
        _key = key;

        int lockTicket = header.getLockTicket();
        int objectVersion = header.getReturnedObjectVersion();

        _lockToken = new LockTokenImpl(lockTicket);
        _versionToken = new VersionTokenImpl(objectVersion);
        _requestStatus = RequestHelper.fromReturnCode(header.getReturnCode());
        _transform = transform;
    }

    @Override
    public int bytesToRead() {
        return 0;
    }

    @Override
    public void setBody(byte[] body) {
        // do nothing
    }

    @Override
    public String info() {
        // Type name, app id and key bytes are joined with no separator, for example
        // "PutObjectReply7[1, 2]" for app id 7 and key bytes {1, 2}.
        return REP_TYPE + _key.getAppId() + Arrays.toString(_key
                .getKeyBytes());
    }

    public LockToken getLockToken() {
        // Reads the reported status, not the raw one, so an update-and-unlock request answered
        // with Success drops the header's ticket for a new token.
        if (getRequestStatus() == RequestStatus.ObjectUpdatedAndUnlocked) {
            return new LockTokenImpl();
        } else {
            return _lockToken;
        }
    }

    public VersionToken getVersionToken() {
        return _versionToken;
    }

    public RequestStatus getRequestStatus() {
        // Example: a request built with objectMustExist passes ObjectUpdated; a server Success is
        // reported as ObjectUpdated, while any code other than these three passes through
        // unchanged.
        if (_transform != null && _requestStatus == RequestStatus.Success) {
            return _transform;
        } else if (_transform != null
                && _requestStatus == RequestStatus.ObjectLocked) {
            return _transform;
        } else if (_transform != null
                && _requestStatus == RequestStatus.ObjectUpdated) {
            return _transform;
        } else {
            return _requestStatus;
        }
    }

    @Override
    public String toString() {
        return "PutObjectReply{" + "REP_TYPE='" + REP_TYPE + '\''
                + ", _key=" + _key + ", _lockToken=" + _lockToken
                + ", _versionToken=" + _versionToken + ", _requestStatus="
                + _requestStatus + ", _transform=" + _transform + '}';
    }

}
