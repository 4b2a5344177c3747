/*
 * Builds the requests that create, read and update a per-application descriptor object listing up
 * to eight remote store names, all kept under the system app-info id with a key built from the
 * application id. The descriptor is a fixed 652-byte block: a 12-byte header with the store count
 * at offset 8, then eight 80-byte name slots starting at offset 12. A new descriptor is built by
 * createBytes, while an update rewrites caller-supplied bytes through getBytes and sends them with
 * a caller-supplied lock token.
 */
package com.evtania.client.caching.util;

import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.PutObjectRequest;
import com.evtania.client.messaging.messages.PutObjectRequestBuilder;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.util.BitConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class RemoteStoreNameFactory {

	private static final int MGTI_DEF_MAX_REM_STORES = 8;
	private static final int MGTI_DEF_MAX_REM_NAMELEN = 79;
	// header (12 bytes) followed by MGTI_DEF_MAX_REM_STORES slots of (MGTI_DEF_MAX_REM_NAMELEN + 1) bytes
	private static final int STRUCT_SIZE = 652;
	private static final int pos_reserved1 = 0;
	private static final int pos_query_count = 4;
	private static final int pos_num_stores = 8;
	private static final int pos_strings = 12;
	/**
	 * All-zero block that createBytes returns for a null list, so a null list yields a descriptor
	 * with count 0 and empty slots.
	 */
	private static byte[] EMPTY = new byte[STRUCT_SIZE];
	static {
		Arrays.fill(EMPTY, (byte) 0);
	}
	
	/**
	 * Writes the count and names into oldBytes in place and returns that same array; a null list
	 * leaves it untouched. Slot i begins at 12 + i * 80, so the third store (i = 2) occupies
	 * offsets 172 to 251. Slots at or past the new count keep whatever bytes they held. The count
	 * is written before the names are checked, so a too-long name throws after the count and
	 * earlier slots have already changed.
	 */
	private static byte[] getBytes(List<String> stores, byte[] oldBytes) {
		if (stores == null) {
			return oldBytes;
		}
		if (stores.size()>MGTI_DEF_MAX_REM_STORES) {
			throw new IllegalArgumentException("Too many remote stores.");
		}
		byte[] countBytes = BitConverter.getBytes(stores.size());
		System.arraycopy(countBytes, 0, oldBytes, pos_num_stores, 4);

		for (int i = 0; i < stores.size(); i++) {
			String currentStoreName = stores.get(i);
			byte[] storeNameBytes = BitConverter.getBytes(currentStoreName);

			// The limit is 79, so each 80-byte slot always keeps at least one trailing zero byte
			// after the name.
			if (storeNameBytes.length > MGTI_DEF_MAX_REM_NAMELEN) {
				throw new IllegalArgumentException("Store name is too long.");
			}

			System.arraycopy(storeNameBytes, 0, oldBytes, pos_strings + i * (MGTI_DEF_MAX_REM_NAMELEN + 1), storeNameBytes.length);
			// The rest of the slot is zeroed, so no tail of a longer name stored there before remains.
			Arrays.fill(oldBytes, pos_strings + i * (MGTI_DEF_MAX_REM_NAMELEN + 1) + storeNameBytes.length, pos_strings + (i + 1) * (MGTI_DEF_MAX_REM_NAMELEN + 1), (byte) 0);
		}
		return oldBytes;
	}
	
	/**
	 * Same layout as getBytes but on a fresh zeroed array, so no slot tails need clearing; lists
	 * longer than eight throw before anything is built.
	 */
	public static byte[] createBytes(List<String> stores) {
		if (stores == null) {
			return EMPTY;
		}
		if (stores.size()>MGTI_DEF_MAX_REM_STORES) {
			throw new IllegalArgumentException("Too many remote stores.");
		}
		byte[] bytes = new byte[STRUCT_SIZE];
		Arrays.fill(bytes, (byte) 0);

		byte[] countBytes = BitConverter.getBytes(stores.size());
		System.arraycopy(countBytes, 0, bytes, pos_num_stores, 4);

		for (int i = 0; i < stores.size(); i++) {
			String currentStoreName = stores.get(i);
			byte[] storeNameBytes = BitConverter.getBytes(currentStoreName);

			if (storeNameBytes.length > MGTI_DEF_MAX_REM_NAMELEN) {
				throw new IllegalArgumentException("Store name is too long.");
			}

			System.arraycopy(storeNameBytes, 0, bytes, pos_strings + i * (MGTI_DEF_MAX_REM_NAMELEN + 1), storeNameBytes.length);
		}
		return bytes;
	}

	public static PutObjectRequest createRemoteStoreDescriptor(int appId, List<String> stores) {

		// 32-byte key whose first 16 bytes repeat appId four times in platform byte order, with
		// the last 16 left zero. All three request methods build this same key, so they address
		// one object.
		byte[] bytes = ByteBuffer.allocate(8 * 4).order(ByteOrder.nativeOrder())
				.putInt(appId).putInt(appId).putInt(appId).putInt(appId)
				.array();
		// getBytes below writes the same values into this array again, so the stored block equals
		// what createBytes returns.
		byte[] newBytes = createBytes(stores);

		ObjectKey key = new ObjectKey(Constants.MGTI_APPID_SYSTEM_APPINFO, new KeyEncodingResult(bytes, null), true, false, false);
		// objectMustNotExist marks this put as create-only.
		return new PutObjectRequestBuilder(key, getBytes(stores, newBytes)).withCreatePolicy(new CreatePolicyBuilder()
				.build()).objectMustNotExist(true).build();
	}
	
	public static ReadObjectRequest readAndLockRemoteStoreDescriptor(int appId) {

		byte[] bytes = ByteBuffer.allocate(8 * 4).order(ByteOrder.nativeOrder())
				.putInt(appId).putInt(appId).putInt(appId).putInt(appId)
				.array();
		ObjectKey key = new ObjectKey(Constants.MGTI_APPID_SYSTEM_APPINFO, new KeyEncodingResult(bytes, null), true, false, false);
		// Reads the descriptor at the shared key with empty lock and version tokens and the
		// default read policy.
		return new ReadObjectRequest(key, 
				LockToken.emptyLockToken(), 
				VersionToken.emptyVersionToken(),
				true, 
				false, 
				false, 
				ReadPolicyBuilder.defaultPolicy());
	}

	/**
	 * oldBytes is modified in place and sent as the new value; a null stores list sends it
	 * unchanged. The put requires the object to exist, applies to a locked object using lockToken,
	 * and asks for the lock to be released with the update.
	 */
	public static PutObjectRequest updateRemoteStores(int appId, List<String> stores, byte[] oldBytes, LockToken lockToken) {

		byte[] bytes = ByteBuffer.allocate(8 * 4).order(ByteOrder.nativeOrder())
				.putInt(appId).putInt(appId).putInt(appId).putInt(appId)
				.array();
		
		ObjectKey key = new ObjectKey(Constants.MGTI_APPID_SYSTEM_APPINFO, new KeyEncodingResult(bytes, null), true, false, false);
		return new PutObjectRequestBuilder(key, getBytes(stores, oldBytes)).updateLockedObject(true).objectMustExist(true).unlockOnUpdate(true).withLockToken(lockToken).build();
	}

}
