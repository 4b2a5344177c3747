/*
 * Builds object keys and put-object requests for storing invocation-grid objects and their zip
 * dependencies. Both key forms are 32 bytes in native byte order, start with the IG id truncated
 * to int, and are placed under the system invocation-grid application id.
 */
package com.evtania.client.messaging;

import com.google.common.io.ByteStreams;
import com.evtania.client.caching.CreatePolicyBuilder;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.PutObjectRequest;
import com.evtania.client.messaging.messages.PutObjectRequestBuilder;
import com.evtania.client.messaging.messages.SossObjKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.javatuples.Pair;

public class InvocationGridDeploymentHelper {

    /**
     * The four ints fill 16 bytes; ByteBuffer.allocate zero-fills, so the last 16 bytes are zero.
     * For example, igId 7 on a little-endian host begins with bytes 07 00 00 00, and an id above
     * 2^31 − 1 keeps only its low 32 bits.
     */
    public static ObjectKey createIgObjectKey(long igId){
        // 32-byte key: IG id followed by fixed marker values.
        byte[] bytes = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder())
                .putInt((int)igId)
                .putInt(5)
                .putInt(Constants.MGTI_OBJID_IGOBJ)
                .putInt(0)
                .array();

        return new ObjectKey(Constants.MGTI_APPID_SYSTEM_INVGRID, bytes, (short)0);
    }

    /**
     * Wraps the payload in a put request whose key comes from createIgObjectKey and whose create
     * policy is a default built by CreatePolicyBuilder.
     */
    public static PutObjectRequest createPutIgObjectRequest(long igId, byte[] payload){

        ObjectKey igKey = createIgObjectKey(igId);
        return new PutObjectRequestBuilder(igKey, payload)
                .withCreatePolicy(new CreatePolicyBuilder().build())
                .build();
    }

    /**
     * Loads the whole zip into memory, so file size is bounded by heap. The key is derived from
     * the content's SHA-256, so the same bytes under the same IG id always produce the same key.
     * Returns the put request paired with the Base64 text of the serialized key.
     */
    public static Pair<PutObjectRequest, String> createPutIgDependencyRequest(long igId, File zipFile) throws IOException, NoSuchAlgorithmException {
        byte[] payload;
        try (FileInputStream fis = new FileInputStream(zipFile)) {
            payload = ByteStreams.toByteArray(fis);
        }

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(payload);
        byte[] hash = sha.digest();

        // 32-byte key: IG id followed by the first 28 bytes of the payload hash.
        byte[] keyBytes = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder())
                .putInt((int)igId)
                .put(hash, 0, 28)
                .array();

        // The extended-id flag is set on this dependency key only; createIgObjectKey uses flags 0.
        short keyFlags = 0;
        keyFlags |= SossObjKey.FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value();

        ObjectKey key = new ObjectKey(Constants.MGTI_APPID_SYSTEM_INVGRID, keyBytes, keyFlags);
        SossObjKey sok = new SossObjKey();
        sok.set(key);
        // The serialized SossObjKey form, not the raw 32 key bytes, is what gets Base64-encoded
        // into the returned string.
        byte[] serializedKey = sok.array();

        return new Pair<PutObjectRequest, String>(
                new PutObjectRequestBuilder(key, payload)
                .withCreatePolicy(new CreatePolicyBuilder().build())
                .build(),
                Base64.getEncoder().encodeToString(serializedKey));
    }
}
