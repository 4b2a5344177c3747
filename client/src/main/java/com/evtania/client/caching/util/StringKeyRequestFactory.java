/*
 * Builds a read request for a raw byte key whose app id has its top four bits overwritten with
 * 0x5.
 */
package com.evtania.client.caching.util;

import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.messaging.messages.ReadObjectRequest;

public class StringKeyRequestFactory {
	
	public static ReadObjectRequest getStringKeyRequest(int appId, byte[] keyBytes) {
		// Example: 0x12345678 becomes 0x02345678 here and 0x52345678 below; -1 becomes 0x5FFFFFFF.
		appId &= 0xFFFFFFF;		// mask off high nibble in case of sign extension.
		appId |= 0x50000000;
		ObjectKey requestKey = new ObjectKey(appId, 
				new KeyEncodingResult(keyBytes, null), 
				true, 
				false, 
				false);
		// Lock and version tokens are passed as null here.
		return new ReadObjectRequest(requestKey, null, null, false, false, false, ReadPolicyBuilder.defaultPolicy());
	}

}
