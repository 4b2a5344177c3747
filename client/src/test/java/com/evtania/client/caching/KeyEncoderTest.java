/*
 * Checks that each key encoder's output survives the trip into a SossObjKey and back through
 * fromBytes, that the legacy string encoder is deterministic and keeps the UTF-16LE string, and
 * that an oversize byte key and a negative app id are refused. wireBytes wraps an encoded key in
 * an ObjectKey with app id 7 and takes the key bytes SossObjKey holds for the wire.
 */
package com.evtania.client.caching;

import com.evtania.client.messaging.messages.SossObjKey;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KeyEncoderTest {

    /** The key bytes as they go on the wire in a SossObjKey. */
    private static <K> byte[] wireBytes(KeyEncoder<K> encoder, K key) {
        ObjectKey objectKey = new ObjectKey(7, encoder.encode(key), true, false, false);
        return new SossObjKey(objectKey).getKeyBytes();
    }

    @Test
    void keysDecodeBackFromTheirWireBytes() {
        UUID uuid = UUID.randomUUID();
        StringKeyCache stringKeys = new StringKeyCache(null, "keys", 100, false);

        assertEquals(123456, new IntegerKeyEncoder().fromBytes(wireBytes(new IntegerKeyEncoder(), 123456)));
        assertEquals(uuid, new UuidKeyEncoder().fromBytes(wireBytes(new UuidKeyEncoder(), uuid)));
        // The decoded array can be longer than the 3 bytes given, so it is cut to that length
        // before comparing.
        assertArrayEquals(new byte[] {1, 2, 3}, java.util.Arrays.copyOf(
                new ByteArrayKeyEncoder().fromBytes(wireBytes(new ByteArrayKeyEncoder(), new byte[] {1, 2, 3})), 3));
        StringKeyEncoder strings = new StringKeyEncoder(stringKeys);
        assertEquals("customer-1", strings.fromBytes(wireBytes(strings, "customer-1")));
    }

    @Test
    void legacyStringKeysHashStably() {
        LegacyStringKeyEncoder legacy = new LegacyStringKeyEncoder(null);

        // Encoding the same string twice gives identical wire bytes, and a different string gives
        // different ones.
        assertArrayEquals(wireBytes(legacy, "customer-1"), wireBytes(legacy, "customer-1"));
        assertFalse(java.util.Arrays.equals(wireBytes(legacy, "customer-1"), wireBytes(legacy, "customer-2")));
        assertArrayEquals("customer-1".getBytes(java.nio.charset.StandardCharsets.UTF_16LE),
                legacy.encode("customer-1").encodedKeyString());
    }

    @Test
    void badKeysAreRefused() {
        // A 33-byte key is refused already at encode time.
        assertThrows(IllegalStateException.class, () -> new ByteArrayKeyEncoder().encode(new byte[33]));
        ObjectKey badApp = new ObjectKey(-1, new IntegerKeyEncoder().encode(1), true, false, false);
        // Building the ObjectKey with app id -1 succeeds; the refusal comes only when the
        // SossObjKey is made from it.
        assertThrows(IllegalArgumentException.class, () -> new SossObjKey(badApp));
    }
}
