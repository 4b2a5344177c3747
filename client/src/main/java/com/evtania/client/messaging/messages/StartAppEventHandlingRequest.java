/*
 * Builds the header-only message of type CLMSG_STARTEV_REQ_MSG and reads its reply. The ID goes in
 * Param1, the epoch in Param2 and the cookie in the cookie field. An optional ObjectKey is also
 * written, flagged by Param3. init must run before write, header or getReply, because each of them
 * uses the header that init stores. getReply decodes the reply into that same header and wraps it
 * in a StartAppEventHandlingReply.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StartAppEventHandlingRequest extends Request<StartAppEventHandlingReply>
{
    private final String REQ_TYPE = "StartAppEventHandlingRequest";
    
    private MessageHeader _header;
    private int _appId;
    private long _stateServerEventCookie;
    private int _stateServerEpoch;
    private ObjectKey _igKey;
    
    public StartAppEventHandlingRequest(final int appId, final int serverEpoch, final long stateServerEventCookie)
    {
        this._appId = appId;
        this._stateServerEpoch = serverEpoch;
        this._stateServerEventCookie = stateServerEventCookie;
        this._igKey = null;
    }
    
    /**
     * Takes an ID that goes into the same field as appId in the other constructor. The non-null
     * key makes init write the key and set Param3 to 1.
     */
    public StartAppEventHandlingRequest(final int igId, final int serverEpoch, final long stateServerEventCookie, final ObjectKey igKey)
    {
        this._appId = igId;
        this._stateServerEpoch = serverEpoch;
        this._stateServerEventCookie = stateServerEventCookie;
        this._igKey = igKey;
    }
    
    /**
     * Package-private, so only classes in this package read the cookie back.
     */
    long getStateServerEventCookie()
    {
        return _stateServerEventCookie;
    }

    @Override
    public void init(MessageHeader header)
    {
        this._header = header;
        this._header.setMessageType(MessageTypes.CLMSG_STARTEV_REQ_MSG);
        this._header.setParam1(this._appId);
        this._header.setParam2(_stateServerEpoch);
        this._header.setCookie(_stateServerEventCookie);
        // Without a key, neither the key nor Param3 is touched, so they keep whatever value the
        // header passed to init already held.
        if (_igKey != null)
        {
            this._header.setKey(_igKey);
            this._header.setParam3(1); // Signalize that an intergrid key is set
        }
    }

    @Override
    public StartAppEventHandlingReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException
    {
        // The reply overwrites the request's fields in the shared header, so header() afterwards
        // returns reply values.
        _header.deserialize(replyHeader);       
        // value returned in _header.getReturnCode() is ignored
        return new StartAppEventHandlingReply(this._appId, this._header);
    }

    @Override
    public ByteBuffer write()
    {
        // The buffer holds exactly the header and no body, in the platform's native byte order.
        ByteBuffer buffer = ByteBuffer.allocate(_header.size()).order(ByteOrder.nativeOrder());             
        this._header.serialize(buffer);
        return buffer;
    }

    @Override
    public MessageHeader header()
    {
        return this._header;
    }
    
    @Override
    public String info()
    {
    	// No separator is added: appId 7 gives "StartAppEventHandlingRequest7".
    	return REQ_TYPE + this._appId;
    }

}
