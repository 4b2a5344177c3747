/*
 * Reads an invoke parameter block from a byte array into fixed struct fields and offers getters
 * over its request header. It keeps the raw bytes because parameters can be held inline, either in
 * the params key slot or after the struct. getInlineOrImmediateParamValue builds those bytes on
 * first use and caches them for later calls.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvokeParams extends SossStruct
{
  Signed32 code = new Signed32();
  Signed32 host_index = new Signed32();
  Signed32 merge_mask = new Signed32();
  Signed32 merge_succ = new Signed32();

  Signed32 num_keys = new Signed32();
  Signed32 num_successful = new Signed32();
  Signed32 num_failed = new Signed32();

  Bool local_done = new Bool();
  Bool null_results = new Bool();

  Signed8 nhosts_done = new Signed8();
  Bool reserved1 = new Bool();
  Signed64 source0 = new Signed64();
  Signed64 source1 = new Signed64();

  SossObjKey results_key = inner(new SossObjKey());
  SossObjKey exceptions_key = inner(new SossObjKey());
  SossIndexList.SossIndexHeader req_hdr = inner(new SossIndexList.SossIndexHeader());

  Signed64 smi_pdata = new Signed64();
  Signed32 smi_data_len = new Signed32();
  Int32[] stormap = array(new Int32[32]);
  Int32[] hostmap = array(new Int32[32]);
  
  private byte[] _bytes;
  private volatile byte[] _paramObj;
  
  private static Logger logger = LogManager.getLogger(InvokeParams.class);

  /**
   * The byte array is kept so that immediate mode 2 can read the bytes that follow the struct.
   */
  private InvokeParams(byte[] bytes)
  {
    _bytes = bytes;
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    deserialize(buf);
  }

  public static InvokeParams deserialize(byte[] bytes)
  {
    return new InvokeParams(bytes);
  }

  public int getAppId()
  {
    return req_hdr.app_id.get();
  }

  public long getInvokeOp()
  {
    return req_hdr.invoke_op.get();
  }

  public long getNumKeys()
  {
    return this.num_keys.get();
  }

  public long getInvokeTimeout()
  {
    return req_hdr.invoke_timeout.get();
  }

  public int getHostId()
  {
    return req_hdr.event_app_id.get();
  }

  public boolean getIsSmiEvent()
  {
    return req_hdr.req_special.get() == Constants.SOSSLIB_REQ_SMI_EVENT;
  }

  /**
   * When parameters are immediate, the key slot holds data rather than a key, so null is returned
   * unless isMerge is set. A null key also gives null.
   */
  public ObjectKey getParamsKey(boolean isMerge)
  {
    if (getImmediateParams() != 0 && !isMerge)
    {
      return null;
    }

    if (req_hdr.params_key.isNullKey() != true)
    {
      return new ObjectKey(req_hdr.params_key);
    }
    else
    {
      return null;
    }
  }

  public boolean getRequestVersionNumber()
  {
    return req_hdr.req_verno.get();
  }

  /**
   * The immediate_params value picks the source: 1 copies the bytes of the params key slot, 2
   * copies the trailing bytes after the struct, and any other value gives null. The first result
   * is cached in the volatile field under double-checked locking, so threads share one copy. Any
   * exception, such as a length running past the array, gives null instead of a throw.
   */
  public byte[] getInlineOrImmediateParamValue()
  {	  
	try
	{
	    // 1: parameter bytes are stored in place of the params key
	    if (getImmediateParams() == 1)
	    {
	      if(_paramObj == null)
	      {
	    	 synchronized(this)
	    	 {
	    		if(_paramObj == null)
	    		{
	    		  ByteBuffer params_key_buffer;
 	    		  params_key_buffer = ByteBuffer.allocate(req_hdr.params_key.size())
	    	    		.put(req_hdr.params_key.array(), req_hdr.params_key.getByteBufferPosition(), req_hdr.params_key.size())
	    	    		.order(ByteOrder.nativeOrder());
	    		  _paramObj = params_key_buffer.array();
	    		}
	    	 }
	      }
	      
	      return _paramObj;
	    }
	    // 2: parameter bytes follow the struct; their length is held in the key's app id
	    else if (getImmediateParams() == 2)
	    {
	    	if(_paramObj == null)
	    	{
		    	synchronized(this)
		    	{
		    		if(_paramObj == null)
		    		{
		    			// Example: an app id of 40 copies bytes size() through size()+39 of the
		    			// raw array.
		    			int paramLength = req_hdr.params_key.getAppId();
		    			
		    		    ByteBuffer inlineParams = ByteBuffer.allocate(paramLength)
		      	    		.put(_bytes, size(), paramLength)
		      	    		.order(ByteOrder.nativeOrder());
		    		    
		    		    _paramObj = inlineParams.array();
		    		}
		    	}
	    	}
	      
	      return _paramObj;
	    }

	    return null;
	}
	catch(Exception ex)
	{
		return null;
	}
  }

  /**
   * Unlike InvokeReply, this does not check for a null key; it always wraps the struct field.
   */
  public ObjectKey getResultsKey()
  {
    return new ObjectKey(results_key);
  }

  public ObjectKey getExceptionsKey()
  {
    return new ObjectKey(exceptions_key);
  }

  public int getImmediateParams()
  {
    return req_hdr.immediate_params.get();
  }

  /**
   * The counts are set on the struct fields only.
   */
  public void setNumSuccessful(int num_successful)
  {
    this.num_successful.set(num_successful);
  }

  public void setNumFailed(int num_failed)
  {
    this.num_failed.set(num_failed);
  }

  public int getNumSuccessful()
  {
    return num_successful.get();
  }

  public int getNumFailed()
  {
    return num_failed.get();
  }
}
