/*
 * Reads a known number of fixed-size keys from a stream in batches and turns each one into an
 * ObjectKey. nextKey refills the buffer from the stream whenever it is used up, and it returns
 * null once numKeys keys have been returned. When versions are embedded, each key's version is
 * extracted as it is read.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.messages.SossObjKey;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class KeyReader {
	private final long _numKeys;
	private final InputStream _keyStream;
	private final int _appId;
	private final boolean _versionInKey;
	private int _keysRead = 0;
	private ByteBuffer _keys;
	private byte [] _keyBytes;
	private final SossObjKey _currentKey;
	/**
	 * Version of the most recently read key; it stays 0 when versions are not in the key.
	 */
	private int _currentVersion = 0;
	
	KeyReader(long numKeys, int appId, boolean versionInKey, InputStream keyStream){
		_appId = appId;
		_versionInKey = versionInKey;
		_numKeys = numKeys;
		_keyStream = new BufferedInputStream(keyStream);
		_currentKey = new SossObjKey();
		_keyBytes = new byte[_currentKey.size()];
	}
	
	ObjectKey nextKey() throws IOException {
		if(_keysRead >= _numKeys) return null;
		
		if(_keys == null || _keys.position() >= _keys.limit()) {
			bulkRead(_keyStream);
		}

		if(_keys.hasRemaining()) {
			_keys = _keys.get(_keyBytes, 0, _currentKey.size());
			// Key records are decoded in the platform's native byte order.
			ByteBuffer buf = ByteBuffer.wrap(_keyBytes).order(ByteOrder.nativeOrder());
			_currentKey.deserialize(buf);
			_keysRead++;
			
			if(_versionInKey) {
				// The return value of replaceAppId is kept as the current version, and the
				// returned key uses the app id read after that call.
				_currentVersion = _currentKey.replaceAppId(_appId);
			}
			
			return new ObjectKey(_currentKey.getAppId(), _currentKey.getKeyBytes(), _currentKey.getFlags());
		}
		else{
			return null;
		}
	}

	int getCurrentVersion() {
		return _currentVersion;
	}
	
	private void bulkRead(InputStream keyStream)
			throws IOException {	
		int totalBytesRead = 0;
		// A batch holds at most 250 keys: with 600 keys left, the reads cover 250, then 250, then
		// 100 keys.
		final int maxBatchBytes = _currentKey.size() * 250;
		final int expRead = _currentKey.size()*((int)_numKeys - _keysRead);
		int bytesToRead = Math.min(maxBatchBytes, expRead);
		byte[] out = new byte[bytesToRead];

		int bytesRead = 0;

		// Short reads repeat until the batch buffer is full; the end of the stream before that
		// throws EOFException.
		while((bytesRead < bytesToRead)){
			bytesToRead = out.length - totalBytesRead;
			bytesRead = keyStream.read(out, totalBytesRead, bytesToRead);
			if (bytesRead == -1) {
				throw new EOFException("Connection closed by server.");
			}
			totalBytesRead += bytesRead;
		}

		_keys = ByteBuffer.wrap(out);
	}		
}
