/*
 * Carries the reply to a CLMSG_STOPEV_REQ_MSG request. It has no body and takes the state server
 * epoch from the reply header's Param1.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Reply;

public final class StopAppEventHandlingReply extends Reply
{
    private final String REP_TYPE = "StopAppEventHandlingReply";
	private final int _appId;
    private final int _stateServerEpoch;
	
    StopAppEventHandlingReply(final int appId, MessageHeader replyHeader)
    {
        super(replyHeader);
        this._appId = appId;
        this._stateServerEpoch = replyHeader.getParam1();
    }
    
    public int getStateServerEpoch()
    {
        return this._stateServerEpoch;
    }

    @Override
    public int bytesToRead()
    {
        // Zero bytes of body are expected, so setBody has nothing to store.
        return 0;
    }

    @Override
    public void setBody(byte[] body)
    {
    }

    @Override
    public String info()
    {
    	// The values run together: appId 3 and epoch 12 give "StopAppEventHandlingReply312".
    	return REP_TYPE + this._appId + this._stateServerEpoch;
    }	

}
