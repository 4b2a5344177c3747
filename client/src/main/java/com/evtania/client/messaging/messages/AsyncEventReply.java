/*
 * Decodes an async event reply header into an event code, the server epoch, an optional object key
 * and, for simulation-run events, three simulation values. The header's data length becomes
 * bytesToRead, which sets how many body bytes SocketSession reads and hands to setBody. The
 * synchronous path then passes the socket's input stream through setKeyStream. An unknown reply
 * type makes the constructor throw IllegalArgumentException.
 */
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
	/**
	 * The socket's input stream, set after the body has been read; null until setKeyStream runs.
	 */
	private InputStream _keyStream;
	
	/**
	 * Long.MIN_VALUE marks values the server did not send; they are filled only for a
	 * simulation-run event whose header carries a key.
	 */
	long simulationTime = Long.MIN_VALUE;
	long simulationInterval = Long.MIN_VALUE;
	long simulationFlags = Long.MIN_VALUE;

	public AsyncEventReply(MessageHeader replyHeader) {
		super(replyHeader);
		this._stateServerEpoch = replyHeader.getParam1();

		_eventCode = getEventCodeFromAsyncReplyType(replyHeader.getAsyncReplyType());

		boolean isNullkey = replyHeader.isNullKey();
		// A null key leaves no key except for worker signal and stop events, which still read the
		// header's key. A null-key simulation-run event also takes this branch, so its key is null
		// and its simulation values stay at Long.MIN_VALUE.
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

		// Sets how many body bytes follow the header; at 0 or below no body is read and _bytes
		// stays null.
		this._datalength = replyHeader.getDataLength();
	}

	private static ServerEvent getEventCodeFromAsyncReplyType(int asyncReplyType) {
		switch (asyncReplyType) {
		case Constants.STOR_EXP_MERGE:
			return ServerEvent.Merge;
		case Constants.STOR_EXP_DEPEND:
			return ServerEvent.Dependency;
		case Constants.STOR_EXP_TIMEOUT:
			return ServerEvent.ObjectTimeout;
		case Constants.STOR_EXP_REFRESHA:
			return ServerEvent.RefreshAhead;
		case Constants.STOR_EXP_INV_EVAL_ONE_KEY:
			return ServerEvent.SingleInvoke;
		case Constants.STOR_EXP_INVOKE:
			return ServerEvent.Invoke;
		case Constants.STOR_EXP_NULL:
			return ServerEvent.Null;
		case Constants.STOR_EXP_WRITEBEH:
			return ServerEvent.WriteBehind;
		case Constants.STOR_EXP_ERASEBEH:
			return ServerEvent.EraseBehind;
		case Constants.STOR_EXP_LRUMEM:
			return ServerEvent.LowMemory;
		case Constants.CLMSG_WRONG_CLIENT:
			return ServerEvent.WrongClient;
		case Constants.STOR_EXP_IG_STOP:
			return ServerEvent.InvocationWorkerStop;
		case Constants.STOR_EXP_IG_SIG:
			return ServerEvent.InvocationWorkerSignal;
		case Constants.STOR_EXP_IG_SIG_META:
			return ServerEvent.InvocationWorkerSignalMeta;
		case Constants.STOR_EXP_IG_NOTIFY_EH:
			return ServerEvent.InvocationWorkerSignalNotifyEh;
		case Constants.STOR_EXP_IG_SIG_SIMRUN:
			return ServerEvent.InvocationWorkerSignalSimulationRun;
		case Constants.STOR_EXP_IG_SIG_SIMREKEY:
			return ServerEvent.InvocationWorkerSignalSimulationRekey;
		case Constants.STOR_EXP_IG_SIG_STARTRECORD:
			return ServerEvent.InvocationWorkerSignalStartMessageRecording;			
		case Constants.STOR_EXP_IG_SIG_STOPRECORD:
			return ServerEvent.InvocationWorkerSignalStopMessageRecording;			
		}
		// A reply type not listed above throws, so no reply is built with an unmapped code.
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
