/*
 * Maps application and grid names to integer ids, builds the request that stores an application's
 * name under a system key, remembers recently registered ids in a local cache, and checks ids
 * against the reserved ranges.
 */
package com.evtania.client.caching.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.PutObjectRequest;
import com.evtania.client.messaging.messages.PutObjectRequestBuilder;
import com.evtania.client.util.BitConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Locale;

public class AppNameFactory {
	
	/**
	 * Registered ids expire 60 minutes after being written and at most 1,000 are kept, so an id
	 * can drop out and read as unregistered again.
	 */
	private static final Cache<Integer, Boolean> _cache;

    static {
        _cache = CacheBuilder.newBuilder()
        		.expireAfterWrite(Duration.ofMinutes(60l))
        		.maximumSize(1_000).build();
    }
	
	public static int appNameToId(String appName) {
		// Locale.ROOT keeps the lowercasing independent of the default locale, so names that
		// differ only in case map to the same id.
		String appNameLC = appName.toLowerCase(Locale.ROOT);
		return BitConverter.hashAppName(appNameLC);
	}
	
	public static int gridNameToId(String gridName) {
		// Unlike app names, grid names are hashed without lowercasing, so their ids are case
		// sensitive.
		return BitConverter.hashStringOneInt(gridName);
	}
	
	public static boolean isAppIdRegistered(int appId) {
		return Boolean.TRUE.equals(_cache.getIfPresent(appId));
	}
	
	public static PutObjectRequest registerAppName(String appName) {
		int appId = appNameToId(appName);
		int sysAppId = Constants.MGTI_APPID_SYSTEM_APPNAME;
		// the key is the app id repeated four times, padded with zeros
		byte[] bytes = ByteBuffer.allocate(32)
				.order(ByteOrder.nativeOrder())
				.putInt(appId)
				.putInt(appId)
				.putInt(appId)
				.putInt(appId)
				.array();
		
		ObjectKey key = new ObjectKey(sysAppId, new KeyEncodingResult(bytes, null), true, false, false);
		// The id is marked registered when the request is built, before any caller sends it; 16 of
		// the key's 32 bytes hold the repeated id.
		_cache.put(appId, true);
		return new PutObjectRequestBuilder(key, BitConverter.getBytes(appName))
						.withCreatePolicy(new CreatePolicyBuilder().build())
						.build();
	}
	
	//validate appId against reserved appIds
	public static boolean isAppIdValid(int appId) {
		
		// Ids in [0, SOSSLIB_MAX_APP_ID) are ordinary application ids; anything else must be a
		// listed system id or fall in a reserved space.
		if(appId < Constants.SOSSLIB_MAX_APP_ID && appId >= 0) {
			return true;
		}
		
		if ( appId == Constants.SOSSLIB_SYSTEM_APP_ID || appId == Constants.MGTI_APPID_INVOKE || appId == Constants.MGTI_APPID_SYSTEM_APPINFO ||
				appId == Constants.MGTI_APPID_SYSTEM_APPNAME || appId == Constants.MGTI_APPID_SYSTEM_INVGRID || appId == Constants.MGTI_APPID_SYSTEM_MMFILE 
				|| appId == Constants.MGTI_APPID_INVOKE_ONCE
				)
			return true;
		
		// reserved ranges are identified by the top four bits
		if ((appId & Constants.MGTI_APPID_SPACE_MASK) == Constants.SOSSLIB_METADATA_APP_ID) 
			return true;
		
		if ((appId & Constants.MGTI_APPID_SPACE_MASK) == Constants.MGTI_APPSP_QUERY_LOCAL) 
			return true;
		
		if ((appId & Constants.MGTI_APPID_SPACE_MASK) == Constants.MGTI_APPSP_DEPEND) 
			return true;
		
		return false;
		
	}
}
