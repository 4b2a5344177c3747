package com.evtania.client.messaging.messages;

import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is the query reply to a query request.
 */
public final class QueryReply extends Reply {
    
    private final String REP_TYPE = "QueryReply";
    
    private final int _dataLength;
    private final int _appId;
    
    private  RequestStatus _operationStatus;
    private SossKeyList _keyList;
    
    /**
     * The status starts as Success and takes the return code's status when that differs. The app id is read from param1, where QueryRequest writes it.
     * The data length is the size of the body that follows.
     */
    public QueryReply(MessageHeader replyHeader) {
        super(replyHeader);
        _operationStatus = RequestStatus.Success;
        _keyList =  null;
        _dataLength = replyHeader.getDataLength();
        _appId = replyHeader.getParam1();
        
        if(_operationStatus != RequestHelper.fromReturnCode(replyHeader.getReturnCode()))
        {
            _operationStatus = RequestHelper.fromReturnCode(replyHeader.getReturnCode());
        }
    }
    
    /**
     * Returns the list of keys the user has decoded.
     * @param <K> The type the user wants to decode the keys into.
     * @param keyEncoder The deserializer for the key type.
     * @return The list of keys the user wants, or null if no key list was read.
     */
    public <K> List<K> getKeys(KeyEncoder<K> keyEncoder) {
        // The key list stays null until setBody runs. Null here means no body was read, not an
        // empty result.
        if (_keyList == null) {
            return null;
        }

        List<K> typedKeys = new ArrayList<K>();
        for (ObjectKey key : _keyList) {
            typedKeys.add(keyEncoder.fromBytes(key.getKeyBytes()));
        }

        return typedKeys;
    }
    
    /**
     * Get the number of keys in the reply.
     * 
     * @return the key count, or 0 if no key list was read
     */
    public int getNumKeys() {
        return _keyList != null ? _keyList.getKeyCount() : 0;
    }
    
    public RequestStatus getStatus() {
        return _operationStatus;
    }

    @Override
    public int bytesToRead() {
        // setBody receives exactly this many bytes, taken from the header's data length.
        return _dataLength;
    }

    @Override
    public void setBody(byte[] body) {
        _keyList = SossKeyList.deserialize(body);
    }

    @Override
    public String info() {
         return REP_TYPE+_appId+getNumKeys();
    }

}
