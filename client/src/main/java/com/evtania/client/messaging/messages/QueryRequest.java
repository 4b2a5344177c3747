/*
 * Sends a key query for one app as an invoke message whose body is a SossIndexList, built either
 * as match-all or from a blob. init writes the message type, puts the app id in param1 and stores
 * the list size as the data length. write copies the header bytes and appends the serialized list.
 * getReply decodes into the same header and wraps it in a QueryReply, which reads the app id back
 * from param1.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;

/**
 * The class is a query request for retrieving
 * {@link com.evtania.client.caching.CacheObject} keys from DCache.
 */
public final class QueryRequest extends Request<QueryReply>  {

    private final String REQ_TYPE = "QueryRequest";

    private MessageHeader _header;
    private SossIndexList _sossIndexList;

    private final int _appId;
    private final boolean _matchAll;
    private final boolean _count;

    public QueryRequest(int appId, boolean count) {
        this._appId = appId;
        // Without a blob the query matches all objects; the count flag is passed on to the list.
        this._matchAll = true;
        this._count = count;
        this._sossIndexList = SossIndexList.getForQuery(appId, _matchAll, count);
    }

    public QueryRequest(int appId, Blob blob, boolean count) {
        this._appId = appId;
        // A null blob marks the query as match-all, but the list is still built through the blob
        // overload.
        this._matchAll = blob == null;
        this._count = count;
        this._sossIndexList = SossIndexList.getForQuery(appId, blob, count);
    }

    @Override
    public void init(MessageHeader header) {
        _header = header;
        _header.setMessageType(MessageTypes.CLMSG_INVOKE_REQ_MSG);
        // QueryReply reads the app id back from this field.
        _header.setParam1(_appId);
        _header.setDataLength(_sossIndexList.getVariableSize());
    }

    @Override
    public QueryReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException {
        _header.deserialize(replyHeader);
        return new QueryReply(_header);
    }

    @Override
    public ByteBuffer write() {
        // Capacity is the header plus the list's variable size, the same size that init stored as
        // the data length.
        ByteBuffer buffer = ByteBuffer.allocate(_header.size() +
                _sossIndexList.getVariableSize());
        byte[] headerBytes = _header.array();
        buffer.put(headerBytes);
        _sossIndexList.serialize(buffer);
        return buffer;
    }

    @Override
    public MessageHeader header() {
        return _header;
    }

    @Override
    public String info() {
        return REQ_TYPE+_appId;
    }

}
