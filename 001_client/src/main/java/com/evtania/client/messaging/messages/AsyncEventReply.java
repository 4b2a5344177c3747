package com.evtania.client.messaging.messages;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.Reply;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A reply wrapper for the high-level representation of an asynchronous event.
 * 
 */
public final class AsyncEventReply extends Reply {
	private static Logger LOGGER = LogManager.getLogger(AsyncEventReply.class.getName());
	private final String REP_TYPE = "AsyncEventReply";
	private int _stateServerEpoch;
	private ObjectKey _key;
	private ServerEvent _eventCode;
	private int _datalength;
	private byte[] _bytes = null;
	private InputStream _keyStream;
	
	/**
	 * Long.MIN_VALUE means unset. These are filled only for InvocationWorkerSignalSimulationRun
	 * events.
	 */
	long simulationTime = Long.MIN_VALUE;
	long simulationInterval = Long.MIN_VALUE;
	long simulationFlags = Long.MIN_VALUE;

	public AsyncEventReply(MessageHeader replyHeader) {
		super(replyHeader);
		// Param1 of the reply header carries the state server epoch.
		this._stateServerEpoch = replyHeader.getParam1();

		_eventCode = getEventCodeFromAsyncReplyType(replyHeader.getAsyncReplyType());

		boolean isNullkey = replyHeader.isNullKey();
		// A null-key header yields a null key, except for worker signal and stop events, which
		// still read the key from the header.
		if (isNullkey && ((_eventCode != ServerEvent.InvocationWorkerSignal) && (_eventCode != ServerEvent.InvocationWorkerStop))) {
			this._key = null;
		}
		else
			if (_eventCode == ServerEvent.InvocationWorkerSignalSimulationRun) 
			{
				simulationTime = replyHeader.getSimulationNextTime();
				simulationInterval = replyHeader.getSimulationIterationSize();
				simulationFlags = replyHeader.getSimulationFlags();
				this._key = replyHeader.getKey();
			}
			else
			{
				this._key = replyHeader.getKey();
			}

		// The data length becomes bytesToRead(), so a body of that many bytes is read after the
		// header.
		this._datalength = replyHeader.getDataLength();
	}

	/**
	 * Maps the server's numeric reply type. Codes 10 and 13 and any other unlisted code throw
	 * IllegalArgumentException, which makes construction fail.
	 */
	private static ServerEvent getEventCodeFromAsyncReplyType(int asyncReplyType) {
		switch (asyncReplyType) {
		case 5:
			return ServerEvent.Merge;
		case 3:
			return ServerEvent.Dependency;
		case 1:
			return ServerEvent.ObjectTimeout;
		case 7:
			return ServerEvent.RefreshAhead;
		case 6:
			return ServerEvent.SingleInvoke;
		case 4:
			return ServerEvent.Invoke;
		case 0:
			return ServerEvent.Null;
		case 8:
			return ServerEvent.WriteBehind;
		case 9:
			return ServerEvent.EraseBehind;
		case 2:
			return ServerEvent.LowMemory;
		case -5:
			return ServerEvent.WrongClient;
		case 11:
			return ServerEvent.InvocationWorkerStop;
		case 12:
			return ServerEvent.InvocationWorkerSignal;
		case 15:
			return ServerEvent.InvocationWorkerSignalMeta;
		case 14:
			return ServerEvent.InvocationWorkerSignalNotifyEh;
		case 16:
			return ServerEvent.InvocationWorkerSignalSimulationRun;
		case 17:
			return ServerEvent.InvocationWorkerSignalSimulationRekey;
		case 18:
			return ServerEvent.InvocationWorkerSignalStartMessageRecording;			
		case 19:
			return ServerEvent.InvocationWorkerSignalStopMessageRecording;			
		}
		throw new IllegalArgumentException("Server supplied unknown enum: " + asyncReplyType);
	}

	public int getStateServerEpoch() {
		return _stateServerEpoch;
	}

	public ObjectKey getKey() {
		return _key;
	}

	public ServerEvent getEventCode() {
		return _eventCode;
	}

	public byte[] getReplyBody() {
		return _bytes;
	}

	@Override
	public int bytesToRead() {
		return _datalength;
	}

	@Override
	public void setBody(byte[] body) {
		this._bytes = body;
	}

	/**
	 * Set only on the synchronous path, after any body has been read.
	 */
	public void setKeyStream(InputStream stream) {
		this._keyStream = stream;
	}

	public InputStream getKeyStream() {
		return _keyStream;
	}
	
	public long getSimulationTime()
	{
		return simulationTime;
	}
	
	public long getSimulationInterval()
	{
		return simulationInterval;
	}
	
	public long getSimulationFlags()
	{
		return simulationFlags;
	}
	
	public String info() {
		return REP_TYPE;
	}
	

}
