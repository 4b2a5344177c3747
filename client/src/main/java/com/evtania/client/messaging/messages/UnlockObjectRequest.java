/*
 * Builds an unlock request that carries the message type, the object key and, when the token has a
 * value, the lock ticket, all in the header given to init. write sends only that header. getReply
 * decodes the reply into the same header and pairs it with this request's key.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UnlockObjectRequest extends Request<UnlockObjectReply>
{
    private final String REQ_TYPE = "UnlockObjectRequest";
    private final ObjectKey _key;
    private final LockToken _lockToken;
    MessageHeader _header;
    
    public UnlockObjectRequest(final ObjectKey key, final LockToken lockToken)
    {
        this._key = key;
        this._lockToken = lockToken;
    }

    public void init(MessageHeader header)
    {
        this._header = header;
        this._header.setMessageType(MessageTypes.CLMSG_UNLOCK_REQ_MSG);
        this._header.setKey(_key);
        // With a null token, or one that has no value, the header's lock ticket is left as it was
        // when passed to init.
        if (_lockToken != null && _lockToken.hasValue())
        {        
            this._header.setLockTicket(_lockToken.value());
        }
    }

    public UnlockObjectReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException
    {
        // Overwrites the request fields in the shared header. The reply is given the request's
        // key, not a key read from the reply.
        this._header.deserialize(replyHeader);
        // Value returned in _header.getReturnCode() is ignored here.
        return new UnlockObjectReply(_key, this._header);
    }

    public ByteBuffer write()
    {       
        // The buffer holds exactly the header and no body, in native byte order. init must have
        // run first, or _header is null.
        ByteBuffer buffer = ByteBuffer.allocate(_header.size()).order(ByteOrder.nativeOrder());
        _header.serialize(buffer);
        return buffer;
    }

    public MessageHeader header()
    {
        return this._header;
    }
    
    @Override
    public String info()
    {
    	// Appends the app ID and then the key bytes in Arrays.toString form, with no separator in
    	// between.
    	return REQ_TYPE + this._key.getAppId() + Arrays.toString(this._key.getKeyBytes());
    }
}
