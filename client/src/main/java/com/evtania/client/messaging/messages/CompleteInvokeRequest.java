/*
 * Builds the message telling the server that invoke processing has finished. The first two
 * constructors select SMI mode with one key and one success or failure, and the second can also
 * carry result bytes. The third sets the success and failure counts directly and uses the
 * invoke-done type, which sends the epoch and local-host flag. init must precede write, since
 * write reads _header; write lays out the header, then the params, then any result bytes.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Informs the server that invoke processing has finished
 * 
 * @see InvokeParams
 */
public final class CompleteInvokeRequest extends Request<CompleteInvokeReply> {
	String REQ_TYPE = "InvokeCompleteRequest";
	InvokeParams _params;
	int _resultLength;
	int _epoch;
	boolean _localHostPresent;
	boolean _isSMIRequest;
	/**
	 * Stays null unless the result constructor receives a non-null array.
	 */
	byte[] _smiResult = null;
	MessageHeader _header;

	public CompleteInvokeRequest(boolean failed, InvokeParams params, int epoch,
			boolean localHostPresent) {
		_params = params;
		_epoch = epoch;
		_resultLength = 0;
		_localHostPresent = localHostPresent;

		// Set one successful or failed
		_params.setNumSuccessful((failed) ? 0 : 1);
		_params.setNumFailed((failed) ? 1 : 0);

		_isSMIRequest = true;

		_params.num_keys.set(1);
	}

	/**
	 * Constructor for Complete Invoke that takes a return value.
	 * 
	 * @param result
	 *            result bytes sent after the parameters; may be null
	 */
	public CompleteInvokeRequest(boolean failed, byte[] result, InvokeParams params,
			int epoch, boolean localHostPresent) {
		_params = params;
		_smiResult = result;
		_epoch = epoch;
		// A null result gives length 0, so write skips the put.
		_resultLength = (result != null) ? result.length : 0;
		_localHostPresent = localHostPresent;

		// Set one successful or failed
		_params.setNumSuccessful((failed) ? 0 : 1);
		_params.setNumFailed((failed) ? 1 : 0);

		_isSMIRequest = true;

		_params.num_keys.set(1);
	}

	/**
	 * _isSMIRequest stays false here, so init takes the invoke-done branch.
	 */
	public CompleteInvokeRequest(int num_successful, int num_failed, InvokeParams params,
			int epoch, boolean localHostPresent) {
		_params = params;
		_resultLength = 0;

		_params.setNumSuccessful(num_successful);
		_params.setNumFailed(num_failed);

		_localHostPresent = localHostPresent;
		_epoch = epoch;
	}

	@Override
	public void init(MessageHeader header) {
		_header = header;
		if (_isSMIRequest) {
			_header.setMessageType(MessageTypes.CLMSG_SMIDONE_REQ_MSG);
			_header.setKey(_params.getResultsKey());
			// Data and total length both count the params plus the result bytes, not the header.
			_header.setDataLength(_params.size() + _resultLength);
			_header.setTotalLength(_params.size() + _resultLength);
		} else {
			_header.setMessageType(MessageTypes.CLMSG_INVDONE_REQ_MSG);
			_header.setKey(_params.getResultsKey());
			_header.setDataLength(_params.size() + _resultLength);
			_header.setTotalLength(_params.size() + _resultLength);
			// The epoch, the local-host flag and param4 fixed at 1 are sent only on this path.
			_header.setParam2(_epoch);
			_header.setLocalHostPresent(_localHostPresent);
			_header.setParam4(1);
		}
	}

	@Override
	public CompleteInvokeReply getReply(ByteBuffer replyHeader) throws MessageDeserializationException  {
		_header.deserialize(replyHeader);
		return new CompleteInvokeReply(_header);
	}

	@Override
	public ByteBuffer write() {
		// Sized exactly for the header, params and result; for example, a 12-byte result adds 12
		// bytes after the params.
		ByteBuffer buffer = ByteBuffer.allocate(
				_header.size() + _params.size() + _resultLength).order(
				ByteOrder.nativeOrder());

		_header.serialize(buffer);

		_params.serialize(buffer);

		if (_resultLength != 0) {
			buffer.put(_smiResult);
		}

		return buffer;
	}

	@Override
	public MessageHeader header() {
		return _header;
	}

	@Override
	public String info() {
		return REQ_TYPE + _params.getAppId();
	}

}
