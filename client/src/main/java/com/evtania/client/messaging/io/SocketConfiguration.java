/*
 * Collects optional socket options and applies to a socket only those whose setter was called,
 * leaving every other option at its default; SocketSession calls configureSocket on the
 * unconnected socket and then passes getConnectTimeout to its connect call.
 */
package com.evtania.client.messaging.io;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class SocketConfiguration {

	/**
	 * Passed to Socket.connect, which reads it as milliseconds.
	 */
	private static final int SOCKET_CONNECT_TIMEOUT = 800;

	private int _receiveBufferSize = 0;
	private int _sendBufferSize = 0;
	private boolean _tcpNoDelay = false;
	/**
	 * Each flag records that its setter ran, so an option set to 0 or false is still applied while
	 * an untouched one is skipped.
	 */
	private boolean _isReceiveBufferSizeSet = false;
	private boolean _isSendBufferSizeSet = false;
	private boolean _isTcpNoDelaySet = false;

	public void setReceiveBufferSize(int sizeBytes) {
		_receiveBufferSize = sizeBytes;
		_isReceiveBufferSizeSet = true;
	}

	public void setSendBufferSize(int sizeBytes) {
		_sendBufferSize = sizeBytes;
		_isSendBufferSizeSet = true;
	}

	public void setTcpNoDelay(boolean on) {
		_tcpNoDelay = on;
		_isTcpNoDelaySet = true;
	}

	public int getConnectTimeout() {
		return SOCKET_CONNECT_TIMEOUT;
	}

	public void configureSocket(Socket socket) throws IOException {
		try {
			if (_isReceiveBufferSizeSet) {
				socket.setReceiveBufferSize(_receiveBufferSize);
			}
			if (_isSendBufferSizeSet) {
				socket.setSendBufferSize(_sendBufferSize);
			}
			if (_isTcpNoDelaySet) {
				socket.setTcpNoDelay(_tcpNoDelay);
			}
		} catch (SocketException se) {
			throw new IOException("Could not configure socket", se);
		}
	}
}
