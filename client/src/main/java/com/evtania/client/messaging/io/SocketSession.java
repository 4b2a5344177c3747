/*
 * Opens one plain or TLS TCP connection to a server and exchanges request and reply messages over
 * it. The package-private constructor creates, configures and connects the socket, so a session
 * exists only once it is connected. sendRecieveSync writes a request's serialized bytes, reads a
 * fixed-size header back, lets the request build its typed reply from that header, then reads any
 * body the reply asks for; SendRunnable repeats this exchange to complete a CompletableFuture. A
 * static counter is raised by the constructor and lowered by close. Each exchange reads its reply
 * straight from the shared stream, so overlapping exchanges on one session would read each other's
 * bytes.
 */
package com.evtania.client.messaging.io;

import com.evtania.client.messaging.Reply;
import com.evtania.client.messaging.Request;
import com.evtania.client.messaging.messages.AsyncEventReply;
import com.evtania.client.messaging.messages.MessageDeserializationException;
import com.evtania.client.messaging.messages.MessageHeader;
import com.evtania.client.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketSession {
	/**
	 * Shared by all sessions; raised only after the constructor's connect succeeds, and lowered in
	 * close.
	 */
	private static int _socketSessionCount = 0;

	public static int getSocketSessionCount() {
		return _socketSessionCount;
	}

	private final String _id;
	private final Socket _socket;
	private final Logger _logger;
	private final InetSocketAddress _connectAddress;
	/**
	 * Cached from MessageHeader so every reply read starts by pulling exactly this many bytes.
	 */
	private final int _headerSize;
	private int _bytesRead;

	SocketSession(String id, InetSocketAddress address, SocketConfiguration socketConfig, boolean useSSL)
			throws IOException {
		_id = id;
		_connectAddress = address;
		_logger = LogManager.getLogger(SocketSession.class.getName());
		if (!useSSL) {
			_socket = getSocket();
		} else {
			_socket = getSSLSocket();
		}
		// Options go onto the unconnected socket before connect, so buffer sizes are in place when
		// the connection is set up; if configuring or connecting throws, the constructor fails
		// before the counter is raised.
		socketConfig.configureSocket(_socket);
		connect(socketConfig.getConnectTimeout());
		_headerSize = MessageHeader.getHeaderSize();
		_bytesRead = 0;
		_socketSessionCount += 1;
		_logger.info("new socket session initialized, num sockets: " + _socketSessionCount);
	}

	public String getId() {
		return _id;
	}

	public boolean isClosed() {
		// Socket.isClosed reports only a local close, so this stays false after the peer
		// disconnects.
		return _socket != null && _socket.isClosed();
	}

	private void connect(int connectTimeout) throws IOException {
		_socket.connect(_connectAddress, connectTimeout);
	}

	private Socket getSocket() throws IOException {
		return new Socket();
	}

	private Socket getSSLSocket() throws IOException {
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// default trust managers validate the server certificate chain
			sslContext.init(null, null, new SecureRandom());
			SSLSocketFactory factory = sslContext.getSocketFactory();
			// Created unconnected so configureSocket can run on it before the constructor connects
			// it.
			SSLSocket sslsocket = (SSLSocket)factory.createSocket();
			sslsocket.setUseClientMode(true);
			sslsocket.setNeedClientAuth(false);
			// Only TLSv1.2 is offered, so a server that does not accept TLSv1.2 fails the
			// handshake.
			sslsocket.setEnabledProtocols(new String[] { "TLSv1.2" });
			// The certificate must also name the host connected to (the address's host name, or its IP
			// address when it was given as one).
			SSLParameters sslParameters = sslsocket.getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslsocket.setSSLParameters(sslParameters);
			return sslsocket;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			// Both checked exceptions become an IOException that names the target address and
			// port.
			String msg = "Could not establish SSL socket connection to " + 
					_connectAddress.getAddress() + ":" +
					_connectAddress.getPort();
			throw new IOException(msg, e);
		}
	}

	public InetSocketAddress getSocketAddress() {
		return _connectAddress;
	}

	public InetAddress getAddress() {
		return _connectAddress.getAddress();
	}

	public <T extends Reply> T sendRecieveSync(Request<T> request) throws IOException, MessageDeserializationException {
		OutputStream out = _socket.getOutputStream();
		ByteBuffer requestOut = request.write();
		// write() leaves the buffer's position just past the serialized bytes without flipping it,
		// so position is the count to send from the start of the backing array.
		out.write(requestOut.array(), 0, requestOut.position());
		out.flush();
		InputStream in = _socket.getInputStream();
		byte[] header = new byte[_headerSize];
		read(in, header);

		// The header is decoded in native byte order, the same order requests are written in; the
		// reply built from it reports how many body bytes follow.
		T reply = request.getReply(ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()));
		if (reply.bytesToRead() > 0) {
			byte[] body = readBody(in, reply.bytesToRead());
			reply.setBody(body);
		}
		// An async-event reply is given the live input stream, positioned just after its body, for
		// its caller to read from.
		if (reply instanceof AsyncEventReply) {
			AsyncEventReply aer = (AsyncEventReply) reply;
			aer.setKeyStream(in);
		}
		return reply;
	}

	private static void read(InputStream in, byte[] out) throws IOException {
		read(in, out, out.length);
	}

	private static byte[] readBody(InputStream in, int length) throws IOException {
		// Reads in chunks of at most 8192 bytes into a growing buffer; a length of 20000 takes
		// reads of up to 8192, 8192 and 3616 bytes, and any read may return fewer. A -1 before all
		// bytes arrive throws EOFException.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int bytesRead = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (bytesRead == -1) {
				throw new EOFException("Connection closed by server.");
			}
			body.write(chunk, 0, bytesRead);
			remaining -= bytesRead;
		}
		return body.toByteArray();
	}

	/**
	 * Loops until out is full, stopping once a read returns the whole remainder it asked for. For
	 * a 20-byte header, a read of 12 gives 12 < 20, so it asks for the last 8; a read of 8 equals
	 * that request and ends the loop with all 20 bytes in place. A length of 0 reads nothing.
	 */
	private static void read(InputStream in, byte[] out, int totalBytesToRead) throws IOException {
		int totalBytesRead = 0;
		int bytesToRead = totalBytesToRead;
		int bytesRead = 0;
		while (bytesRead < bytesToRead) {
			bytesToRead = totalBytesToRead - totalBytesRead;
			bytesRead = in.read(out, totalBytesRead, bytesToRead);
			if (bytesRead == -1) {
				throw new EOFException("Connection closed by server.");
			}
			totalBytesRead += bytesRead;
		}
	}

	/**
	 * Nothing is sent here: the exchange starts only when the caller runs the returned Runnable,
	 * on any thread, and the future completes when that run ends.
	 */
	public <T extends Reply> Runnable sendRecieveAsync(CompletableFuture<T> future, Request<T> request)
			throws IOException {
		return new SendRunnable<T>(_socket, _headerSize, request, future);
	}

	/**
	 * Each stream and the socket are closed in separate try blocks, so a failing step is logged
	 * and the next still runs; the counter is lowered even when a step fails.
	 */
	public void close() {
		if (_socket != null) {
			try {
				if (!_socket.isClosed()) {
					_socket.getOutputStream().close();
				}
			} catch (Exception e) {
				_logger.warn("GMS-SS (1)");
			}
			try {
				if (!_socket.isClosed()) {
					_socket.getInputStream().close();
				}
			} catch (Exception e) {
				_logger.warn("GMS-SS (2)");
			}
			try {
				if (!_socket.isClosed()) {
					_socket.close();
				}
			} catch (Exception e) {
				_logger.warn("GMS-SS (3)");
			}
			_socketSessionCount -= 1;
		}
	}

	public String toString() {
		return _id + "-" + NetUtils.formatHostAddress(_socket.getRemoteSocketAddress());
	}

	/**
	 * Holds its own references to the socket, header size, request and future so the exchange can
	 * run on another thread after sendRecieveAsync returns.
	 */
	private static class SendRunnable<T extends Reply> implements Runnable {

		Socket _socket;
		int _headerSize;
		Request<T> _request;
		CompletableFuture<T> _future;

		SendRunnable(Socket socket, int headerSize, Request<T> request, CompletableFuture<T> future) {
			_socket = socket;
			_headerSize = headerSize;
			_request = request;
			_future = future;
		}

		@Override
		public void run() {
			try {
				OutputStream out = _socket.getOutputStream();

				ByteBuffer requestOut = _request.write();
				out.write(requestOut.array(), 0, requestOut.position());
				out.flush();

				InputStream in = _socket.getInputStream();
				// first read message header
				byte[] header = new byte[_headerSize];
				SocketSession.read(in, header);
				// construct implementation of Reply type from header,
				// and then read any additional bytes for reply body if necessary
				T reply = _request.getReply(ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()));
				if (reply.bytesToRead() > 0) {
					byte[] body = SocketSession.readBody(in, reply.bytesToRead());
					reply.setBody(body);
				}
				// The future completes with the reply, or exceptionally with an I/O or
				// deserialization exception; this path gives no input stream to an
				// AsyncEventReply.
				_future.complete(reply);
			} catch (IOException e) {
				_future.completeExceptionally(e);
			} catch (MessageDeserializationException e) {
				_future.completeExceptionally(e);
			}
		}
	}
}
