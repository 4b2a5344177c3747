/*
 * Builds a request of type CLMSG_STOPEV_REQ_MSG that carries only the app ID in Param1 of the
 * header given to init. getReply decodes the reply into that same header and wraps it, with the
 * app ID, in a StopAppEventHandlingReply.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;

public final class StopAppEventHandlingRequest extends Request<StopAppEventHandlingReply>
{
    private final String REQ_TYPE = "StopAppEventHandlingRequest";

    private MessageHeader _header;    
    private int _appId;

    public StopAppEventHandlingRequest(final int appId)
    {
        this._appId = appId;
    }

    @Override
    public void init(MessageHeader header)
    {
        // getReply uses the stored header, so init has to run first.
        this._header = header;
        this._header.setMessageType(MessageTypes.CLMSG_STOPEV_REQ_MSG);
        this._header.setParam1(this._appId);
    }

    @Override
    public StopAppEventHandlingReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException
    {
        // Decoding into the request's header replaces the message type and Param1 with the reply's
        // values.
        _header.deserialize(replyHeader);
        // Return code in _header.getReturnCode() is ignored.
        return new StopAppEventHandlingReply(this._appId, this._header);
    }

    @Override
    public ByteBuffer write()
    {
        return null;
    }

    @Override
    public MessageHeader header()
    {
        return null;
    }
    
	@Override
    public String info()
	{
		// Appends the ID with no separator, for example "StopAppEventHandlingRequest5".
		return REQ_TYPE + this._appId;
	}
        
}
