/*
 * Turns the header and body of an invoke reply into a status, counts, and the result, exception or
 * inline data. The constructor takes the return code and body length from the header. setBody then
 * parses the body into an InvokeResultStruct, and the other getters read from it, falling back to
 * 0 or null where they check for a missing struct.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.InvokeType;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.Reply;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class InvokeReply extends Reply
{
  private int appId;
  private int _rawReturnCode = -1;
  private InvokeConfiguration _configuration;
  private int _bytesToRead;
  private byte[] _bytes;
  
  InvokeResultStruct _struct;
  private InvokeType _type;

  public InvokeReply(InvokeType invokeType, MessageHeader replyHeader, InvokeConfiguration config)
  {
    super(replyHeader);
    _type = invokeType;
    _configuration = config;
    _rawReturnCode = replyHeader.getReturnCode();
    _bytesToRead = replyHeader.getDataLength();
  }

  @Override
  public int bytesToRead()
  {
    return _bytesToRead;
  }

  /**
   * Until this is called, _struct is null, so counts read 0 and both key getters return null.
   */
  @Override
  public void setBody(byte[] body)
  {	  
	_bytes = body;		
    _struct = InvokeResultStruct.deserialize(_bytes);
  }

  /**
   * A success code is mapped by invoke type. For Event it gives EventPosted, and for SMI and PMI
   * it gives InvokeComplete, but in each case any failure count gives
   * UnhandledExceptionInCallback. OperationFailed also becomes UnhandledExceptionInCallback. Any
   * other type or code is returned as mapped from the raw return code.
   */
  public RequestStatus getStatus()
  {
    RequestStatus status = RequestHelper.fromReturnCode(_rawReturnCode);

    if (status == RequestStatus.Success)
    {
      switch (_type)
      {
        case Event:
          if (getNumFailures() != 0)
          {
            return RequestStatus.UnhandledExceptionInCallback;
          }
          else
          {
            return RequestStatus.EventPosted;
          }
        case SMI:
        case PMI:
          if (getNumFailures() != 0)
          {
            return RequestStatus.UnhandledExceptionInCallback;
          }
          else
          {
            return RequestStatus.InvokeComplete;
          }
        default:
          break;
      }
    }
    else if (status == RequestStatus.OperationFailed)
    {
      return RequestStatus.UnhandledExceptionInCallback;
    }

    return status;
  }

  public int getNumSuccessfull()
  {
    return _struct != null ? _struct.getNumSuccessful() : 0;
  }

  public int getNumFailures()
  {
    return _struct != null ? _struct.getNumFailures() : 0;
  }

  public ObjectKey getResultKey()
  {
    if (_struct == null || _struct.results_key.isNullKey() != false)
    {
      return null;
    }

    return new ObjectKey(_struct.results_key);
  }
 
  /**
   * True only when the parsed reserved field equals 3; false before a body is set.
   */
  public boolean isSmiInlineResult()
  {
    
    if (_struct != null)
    {
      return (_struct.reserved.get() == 3);
    }
    return false;
  }

  /**
   * Returns the body bytes after the struct: a 120-byte body with an 80-byte struct gives bytes 80
   * to 119. It needs setBody to have run, since it reads _bytes and _struct without null checks.
   */
  public byte[] getInlineResult()
  {	 
    byte[] result = new byte[_bytes.length - _struct.size()];
    System.arraycopy(_bytes, _struct.size(), result, 0, result.length);
    return ByteBuffer.wrap(result).order(ByteOrder.nativeOrder()).array();
  }

  public ObjectKey getExceptionsKey()
  {
    if (_struct == null ||  _struct.exceptions_key.isNullKey() != false)
    {
      return null;
    }

    return new ObjectKey(_struct.exceptions_key);
  }

  @Override
  public String info()
  {
	  return "";
  }
}
