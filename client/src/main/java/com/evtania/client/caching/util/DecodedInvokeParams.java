/*
 * Holds what decodeInvokeParams extracts: the invoke text and the trailing payload, which is null
 * when no bytes followed the text.
 */
package com.evtania.client.caching.util;

public class DecodedInvokeParams 
{
	
	private final byte[] _userParamObject;
	private final String _encodedString;
	
	public DecodedInvokeParams(String encodedString, byte[] userParamObject) {
		_encodedString = encodedString;
		_userParamObject = userParamObject;
	}
	
	public byte[] getUserParamObject() {
		return _userParamObject;
	}
	
	public String getEncodedString() {
		return _encodedString;
	}

}
