/*
 * Carries the reply to an unlock request, which has no body. It turns the header's return code
 * into a RequestStatus: CLMSG_SUCCESS becomes ObjectUnlocked, and any other code goes through
 * RequestHelper.fromReturnCode.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

import java.util.Arrays;

public class UnlockObjectReply extends Reply
{
    private final String REP_TYPE = "UnlockObjectReply";
    private final ObjectKey _key;
    private final RequestStatus _requestStatus;

    UnlockObjectReply(final ObjectKey key, MessageHeader header)
    {
        super(header);
        this._key = key;
        this._requestStatus = header.getReturnCode() == Constants.CLMSG_SUCCESS ? RequestStatus.ObjectUnlocked : RequestHelper.fromReturnCode(header.getReturnCode());
    }

    @Override
    public int bytesToRead()
    {
        return 0;
    }

    @Override
    public void setBody(byte[] body)
    {
    }
    
	@Override
    public String info()
	{
		// Prefixes the app ID and the key bytes with no separator, for example
		// "UnlockObjectReply5[1, 2]".
		return REP_TYPE + this._key.getAppId() + Arrays.toString(this._key.getKeyBytes());
	}

    /**
     * Returns a fresh LockTokenImpl on each call, built without any value from the reply.
     */
    public LockToken getLockToken()
    {
        return new LockTokenImpl();
    }

    public RequestStatus getRequestStatus()
    {
        return _requestStatus;
    }

}
