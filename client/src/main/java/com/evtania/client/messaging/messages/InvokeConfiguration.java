/*
 * Holds the settings for one invoke or event post and owns the index list built from them, which
 * other classes in this package send and reply handling cleans up afterwards. A caller picks a
 * constructor, then calls initPostEvent or initInvoke to build the list from the stored fields.
 * performInvokePreProcessing then stores a parameter object on the grid when the list names a key
 * for it. performInvokePostProcessing removes that object and any result and exception objects
 * named by the reply, then recycles the list. If neither init method has run, or the type has no
 * case in initInvoke, the list stays null and both processing methods do nothing.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.InvokeType;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.util.InvokeParamObjectFactory;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.util.BitConverter;
import com.evtania.client.util.StringUtils;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvokeConfiguration
{
  private Logger _logger = LogManager.getLogger(InvokeConfiguration.class.getName());

  private int _appId;
  private int _igId;
  private byte[] _param;
  private String _invokeOp;
  /**
   * Hash of the operation string; only the constructors that take an InvokeType set it, so it
   * stays 0 for the Event constructors.
   */
  private long _invoke;
  private Duration _timeout;
  /**
   * Null until initPostEvent or initInvoke builds it; getSossIndexList exposes it to the request.
   */
  private SossIndexList _list;
  private InvokeType _type;

  public InvokeConfiguration(int appId, String invocationGrid, String info, byte[] payload, Duration timeout)
  {
    _appId = appId;
    // The grid name is reduced to a single int hash, so two names with the same hash share an id.
    _igId = BitConverter.hashStringOneInt(invocationGrid);
    _invokeOp = info;
    _param = payload;
    _timeout = timeout;
    _type = InvokeType.Event;
  }
  
  public InvokeConfiguration(int appId, int igId, String info, byte[] payload, Duration timeout)
  {
    _appId = appId;
    _igId = igId;
    _invokeOp = info;
    _param = payload;
    _timeout = timeout;
    _type = InvokeType.Event;
  }

  public InvokeConfiguration(int appId, String info, byte[] payload, Duration timeout)
  {
    _appId = appId;
    // No grid is named here, so the grid id is 0.
    _igId = 0;
    _invokeOp = info;
    _param = payload;
    _timeout = timeout;
    _type = InvokeType.Event;
  }

  public InvokeConfiguration(int appId, String invokeOp, Duration timeout, InvokeType type)
  {
    _appId = appId;
    _igId = 0;
    _param = null;
    _invokeOp = invokeOp;
    _invoke = StringUtils.hashInvokeString(invokeOp);
    _timeout = timeout;
    _type = type;
  }
  
  public InvokeConfiguration(int appId, String invokeOp, byte[] param, Duration timeout, InvokeType type)
  {
    _appId = appId;
    _igId = 0;
    _param = param;
    _invokeOp = invokeOp;
    _invoke = StringUtils.hashInvokeString(invokeOp);
    _timeout = timeout;
    _type = type;
  }
  
  public InvokeConfiguration(int appId, String invokeOp, String invocationGrid, Duration timeout, InvokeType type)
  {
    _appId = appId;
    _igId = BitConverter.hashStringOneInt(invocationGrid);
    _param = null;
    _invokeOp = invokeOp;
    _invoke = StringUtils.hashInvokeString(invokeOp);
    _timeout = timeout;
    _type = type;
  }
  
  public InvokeConfiguration(int appId, String invokeOp, String invocationGrid, byte[] param, Duration timeout, InvokeType type)
  {
    _appId = appId;
    _igId = BitConverter.hashStringOneInt(invocationGrid);
    _param = param;
    _invokeOp = invokeOp;
    _invoke = StringUtils.hashInvokeString(invokeOp);
    _timeout = timeout;
    _type = type;
  }
  
  /**
   * Timeout seconds are cut to an int and the fraction is dropped, so a 90.5-second Duration sends
   * 90.
   */
  public void initPostEvent()
  {
    _list = SossIndexList.getForPostEvent(_appId, _igId, (int) _timeout.getSeconds(), _invokeOp, _param);
  }

  /**
   * Only PMI and SMI build a list here; for Event or any other type _list stays null, and later
   * pre- and post-processing skip all work.
   */
  public void initInvoke()
  {
    switch (_type)
    {
      case PMI:
        _list = SossIndexList.getForPMI(_igId, _appId, true, _param, _invokeOp, _invoke, (int) _timeout.getSeconds());
        break;
      case SMI:
        _list = SossIndexList.getForSMI(_igId, _appId, _param, _invokeOp, _invoke, (int) _timeout.getSeconds());
        break;
      default:
        break;
    }
  }

  public int getAppId()
  {
    return _appId;
  }

  /**
   * Must run after an init method and before the invoke is sent, so that the parameter object
   * exists on the grid when the invoke runs.
   */
  public void performInvokePreProcessing(GridConnectionImpl gridConnection)
  {
    if (_list != null)
    {
      ObjectKey paramKey = _list.getParamKey();
      if (paramKey != null)
      {

        // The stored value is the operation string and payload encoded together, written under the
        // key the index list picked.
        PutObjectRequest request =
            new PutObjectRequestBuilder(paramKey, InvokeParamObjectFactory.encodeInvokeParams(_invokeOp, _param))
                .withCreatePolicy(new CreatePolicyBuilder().build()).build();

        try
        {
          PutObjectReply reply = gridConnection.submitRequestSync(request);

          // A status other than ObjectAdded, or a messaging error, is only logged, so the invoke
          // still goes ahead.
          if (reply.getRequestStatus() != RequestStatus.ObjectAdded)
          {
            _logger.warn("Couldn't add parameter object: " + reply.getRequestStatus());
          }
        }
        catch (MessagingException e)
        {
          _logger.warn("Couldn't add parameter object from ScaleOut.", e);
        }
      }
    }
  }

  /**
   * Deletes each temporary object tied to this invoke: the parameter object, then the result and
   * exception objects named by the reply. Each removal has its own try block, so one failure does
   * not stop the rest.
   */
  public void performInvokePostProcessing(GridConnectionImpl gridConnection, InvokeReply invokeReply)
  {
    if (_list != null)
    {
      if (_list.getParamKey() != null)
      {
        RemoveObjectRequest removeRequest = new RemoveObjectRequest(_list.getParamKey(), false);

        try
        {
          RemoveObjectReply reply = gridConnection.submitRequestSync(removeRequest);

          if (reply.getRequestStatus() != RequestStatus.ObjectRemoved)
          {
          }
        }
        catch (MessagingException e)
        {
          _logger.warn("Couldn't remove parameter object from ScaleOut.", e);
        }
      }

      if (invokeReply.getResultKey() != null)
      {
        RemoveObjectRequest removeRequest = new RemoveObjectRequest(invokeReply.getResultKey(), false);

        try
        {
          RemoveObjectReply reply = gridConnection.submitRequestSync(removeRequest);

          if (reply.getRequestStatus() != RequestStatus.ObjectRemoved)
          {
          }
        }
        catch (MessagingException e)
        {
          _logger.warn("Couldn't remove parameter object from ScaleOut.", e);
        }
      }

      if (invokeReply.getExceptionsKey() != null)
      {
        RemoveObjectRequest removeRequest = new RemoveObjectRequest(invokeReply.getExceptionsKey(), false);

        try
        {
          RemoveObjectReply reply = gridConnection.submitRequestSync(removeRequest);

          if (reply.getRequestStatus() != RequestStatus.ObjectRemoved)
          {
          }
        }
        catch (MessagingException e)
        {
          _logger.warn("Couldn't remove parameter object from ScaleOut.", e);
        }
      }

      // Runs after the removals, once this invoke no longer needs the list.
      _list.recycle();
    }
  }

  public InvokeType getInvokeType()
  {
    return _type;
  }

  SossIndexList getSossIndexList()
  {
    return _list;
  }
}
