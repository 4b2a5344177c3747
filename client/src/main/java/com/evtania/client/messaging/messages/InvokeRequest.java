/*
 * Builds and writes the invoke request message from an InvokeConfiguration, then creates the
 * matching InvokeReply. The configuration's index list must be built first, because init reads it
 * to set the header lengths and write serializes it after the header. An optional object key is
 * put into the header when given.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InvokeRequest extends Request<InvokeReply>
{
  private SossIndexList _sossIndexList;
  private MessageHeader _header;
  private InvokeConfiguration _invokeConfiguration;
  private ObjectKey _smiOrPostEventKey = null;
  
  public InvokeRequest(InvokeConfiguration configuration)
  {
    this._invokeConfiguration = configuration;
  }
  
  /**
   * The key is set on the header only when it is not null; the other constructor leaves it null.
   */
  public InvokeRequest(ObjectKey smiOrPostEventkey, InvokeConfiguration config)
  {
    this._smiOrPostEventKey = smiOrPostEventkey;
    this._invokeConfiguration = config;
  }

  /**
   * Throws a NullPointerException on getVariableSize if the configuration's init method has not
   * run, because the list is then null.
   */
  @Override
  public void init(MessageHeader header)
  {
    _sossIndexList = _invokeConfiguration.getSossIndexList();
    _header = header;
    _header.setMessageType(MessageTypes.CLMSG_INVOKE_REQ_MSG);
    
    if(_smiOrPostEventKey != null)
    {
      _header.setKey(_smiOrPostEventKey);
    }
    
    _header.setParam1(_invokeConfiguration.getAppId());
    // The data length and the total length are both the list's variable size; the header's own
    // size is added only when the buffer is allocated in write.
    _header.setDataLength(_sossIndexList.getVariableSize());
    _header.setTotalLength(_sossIndexList.getVariableSize());
    _header.setParam3(_sossIndexList.getParamDataSize());
  }

  /**
   * Reuses the request's header object, overwriting it with the reply header bytes, so the
   * request's header values are lost once this runs.
   */
  @Override
  public InvokeReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException
  {
    _header.deserialize(replyHeader);
    return new InvokeReply(_invokeConfiguration.getInvokeType(),
        _header,
        _invokeConfiguration);
  }

  @Override
  public ByteBuffer write()
  {
    ByteBuffer buffer = ByteBuffer.allocate(_header.size()
        + _sossIndexList.getVariableSize())
        .order(ByteOrder.nativeOrder());

    _header.serialize(buffer);
    _sossIndexList.serialize(buffer);
    return buffer;
  }

  @Override
  public MessageHeader header()
  {
    return _header;
  }

  @Override
  public String info()
  {
    return null;
  }
}
