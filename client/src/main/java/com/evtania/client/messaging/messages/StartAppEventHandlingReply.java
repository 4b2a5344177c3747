/*
 * Models a reply that has no body. bytesToRead reports zero body bytes and setBody ignores its
 * argument. The app id passed in by the caller appears only in info().
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

/**
 * The reply consists of the header alone. The status and the epoch are read from it once, at
 * construction.
 */
public final class StartAppEventHandlingReply extends Reply
{
    private final String REP_TYPE = "StartAppEventHandlingReply";
    private final int _appId;
    private final int _stateServerEpoch;
    private final RequestStatus _requestStatus;

    StartAppEventHandlingReply(final int appId, MessageHeader replyHeader)
    {
        super(replyHeader);
        this._appId = appId;
        // Param1 of the reply header is taken as the state server epoch.
        this._stateServerEpoch = replyHeader.getParam1();
        // The header's return code is mapped by RequestHelper once, here, so getStatus always
        // returns the same value.
        this._requestStatus = RequestHelper.fromReturnCode(replyHeader.getReturnCode());
    }

    public RequestStatus getStatus()
    {
        return this._requestStatus;
    }

    public int getStateServerEpoch()
    {
        return this._stateServerEpoch;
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
        // The parts are joined without separators. For example, app 12 with epoch 3 gives
        // StartAppEventHandlingReply123, which cannot be told apart from app 1 with epoch 23.
        return REP_TYPE + this._appId + this._stateServerEpoch;
    }
}
