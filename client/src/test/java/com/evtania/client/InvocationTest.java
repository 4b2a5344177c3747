/*
 * Checks server-side invocation against an in-process grid server started on a free port, using a
 * cache holding a=1, b=2 and c=3. Each test registers a handler by name through ServiceEvents,
 * then calls invoke, singleInvoke or postEvent and checks the InvokeResponse: its status, its
 * success and failure counts, and its result bytes or error text. Arguments and results travel as
 * byte arrays, so the bytes and toInt helpers encode integers as four big-endian bytes on both
 * sides. Setup and teardown run around every test, so each test gets a new server, connection and
 * cache.
 */
package com.evtania.client;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheBuilder;
import com.evtania.client.caching.CacheEntryDisposition;
import com.evtania.client.caching.CacheEntryMethodInvocationHandler;
import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.CacheException;
import com.evtania.client.caching.EventDeliveryExceptionArgs;
import com.evtania.client.caching.EventDeliveryExceptionHandler;
import com.evtania.client.caching.EventPayload;
import com.evtania.client.caching.IntegerKeyEncoder;
import com.evtania.client.caching.InvokeResponse;
import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.KeyEncodingResult;
import com.evtania.client.caching.OperationContext;
import com.evtania.client.caching.RequestStatus;
import com.evtania.gridserver.GridServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InvocationTest {

    /**
     * One limit is passed to every invoke and postEvent, and the MergeTree check reuses it as its
     * total wait.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private GridServer server;
    /**
     * Rebuilt for each test, with String keys and Integer values.
     */
    private Cache<String, Integer> cache;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reads back into the
        // connection string.
        server = GridServer.start(0);
        GridConnection connection = GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort());
        cache = new CacheBuilder<String, Integer>(connection, "invoked", String.class).build();
        // These three entries fix the expected answers: three per-entry calls, a count of 3 and a
        // value sum of 6.
        cache.add("a", 1);
        cache.add("b", 2);
        cache.add("c", 3);
    }

    @AfterEach
    void shutdown() throws GridConnectException {
        // Drops the connections GridConnection keeps before the server stops, so the next test's
        // connect is made to its own new server.
        GridConnection.clearExistingConnections();
        server.close();
    }

    /**
     * Reads an entry's current value through the cache seen in the handler's context. The handler
     * methods declare no checked exceptions, so CacheException is rethrown wrapped in an unchecked
     * IllegalStateException.
     */
    private static int value(OperationContext<String, Integer, ?> context, String key) {
        try {
            return context.getCache().read(key).getValue();
        } catch (CacheException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes an int as four bytes in ByteBuffer's default big-endian order; for example, 10
     * becomes 00 00 00 0A.
     */
    private static byte[] bytes(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /**
     * Inverse of bytes: reads the first four bytes big-endian, so an array shorter than four
     * throws BufferUnderflowException.
     */
    private static int toInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    @Test
    void forEachHandlerSeesEveryObject() throws Exception {
        // A concurrent set is used because the handler may run on threads other than the test's.
        Set<String> seen = ConcurrentHashMap.newKeySet();
        ServiceEvents.setForEachEventHandler(cache, "visit", (key, context) -> seen.add(key));

        InvokeResponse response = cache.invoke("visit", TIMEOUT);

        assertEquals(RequestStatus.InvokeComplete, response.getRequestStatus());
        // One success per entry: three entries give a count of 3.
        assertEquals(3, response.getSuccessCount());
        assertEquals(Set.of("a", "b", "c"), seen);
    }

    @Test
    void reduceMergesTheMappedValues() throws Exception {
        // accumulatorFactory gives each partial sum its start of 0, map folds one entry into a
        // partial sum, and reduce merges two partial sums. The serialize and deserialize methods
        // move sums as four-byte arrays, and the trailing InvocationTest::toInt turns the argument
        // bytes into the Integer parameter object.
        ServiceEvents.setReduceEventHandler(cache, "sum", new CacheEntryReduceHandler<String, Integer, Integer, Integer>() {
            public Integer accumulatorFactory() {
                return 0;
            }

            public Integer map(String key, Integer sum, OperationContext<String, Integer, Integer> context) {
                // With parameter 10 the partial sums add up to 1*10 + 2*10 + 3*10 = 60, whichever
                // way reduce groups them.
                return sum + value(context, key) * context.getParameterObject();
            }

            public Integer reduce(Integer sum1, Integer sum2) {
                return sum1 + sum2;
            }

            public Integer deserializeResult(byte[] data) {
                return toInt(data);
            }

            public byte[] serializeResult(Integer sum) {
                return bytes(sum);
            }
        }, InvocationTest::toInt);

        InvokeResponse response = cache.invoke("sum", bytes(10), TIMEOUT);

        assertEquals(RequestStatus.InvokeComplete, response.getRequestStatus());
        // The result object holds the final sum serialized by serializeResult, so toInt reads back
        // 60.
        assertEquals(60, toInt(response.getResultObject()));
    }

    @Test
    void shortArgumentsArriveExactlyAndNoneWhenNoneIsSent() throws Exception {
        Map<String, String> received = new ConcurrentHashMap<>();
        // The decoder turns the argument bytes back into a UTF-8 String, which becomes each call's
        // parameter object.
        ServiceEvents.setForEachEventHandler(cache, "greet", (key, context) -> received.put(key,
                context.getParameterObject()), bytes -> new String(bytes, StandardCharsets.UTF_8));
        // No argument decoder is passed and the parameter type is Void; map ignores the context
        // and adds 1 per entry.
        ServiceEvents.setReduceEventHandler(cache, "count", new CacheEntryReduceHandler<String, Integer, Void, Integer>() {
            public Integer accumulatorFactory() {
                return 0;
            }

            public Integer map(String key, Integer count, OperationContext<String, Integer, Void> context) {
                return count + 1;
            }

            public Integer reduce(Integer count1, Integer count2) {
                return count1 + count2;
            }

            public Integer deserializeResult(byte[] data) {
                return toInt(data);
            }

            public byte[] serializeResult(Integer count) {
                return bytes(count);
            }
        });

        assertEquals(RequestStatus.InvokeComplete, cache.invoke("greet", "hi", TIMEOUT).getRequestStatus());
        assertEquals(Map.of("a", "hi", "b", "hi", "c", "hi"), received);
        // Invoked with no argument: three entries give a count of 3.
        InvokeResponse counted = cache.invoke("count", TIMEOUT);
        assertEquals(RequestStatus.InvokeComplete, counted.getRequestStatus());
        assertEquals(3, toInt(counted.getResultObject()));
    }

    @Test
    void invokesLeaveNoMergeTreeThreadRunning() throws Exception {
        // A no-op handler is invoked five times, so any MergeTree thread left over from any of the
        // invocations is still caught by the check below.
        ServiceEvents.setForEachEventHandler(cache, "visit", (key, context) -> { });
        for (int i = 0; i < 5; i++) {
            assertEquals(RequestStatus.InvokeComplete, cache.invoke("visit", TIMEOUT).getRequestStatus());
        }

        // A single deadline is shared by all the joins, so the whole check waits at most TIMEOUT
        // in total rather than TIMEOUT for each thread.
        long deadline = System.currentTimeMillis() + TIMEOUT.toMillis();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MergeTree")) {
                // Math.max keeps the wait at least 1 ms, because join(0) would wait forever once
                // the deadline has passed.
                thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    void singleInvokeReturnsTheObjectsResult() throws Exception {
        // evaluate runs for the one key named in singleInvoke, and serializeResult turns its
        // result into the response's bytes.
        ServiceEvents.setCacheEntryMethodInvocationHandler(cache, "double", new CacheEntryMethodInvocationHandler<String, Integer, Void, Integer>() {
            public Integer evaluate(String key, OperationContext<String, Integer, Void> context) {
                return value(context, key) * 2;
            }

            public byte[] serializeResult(Integer result) {
                return bytes(result);
            }
        });

        // Entry b holds 2, so doubling it gives 4.
        InvokeResponse response = cache.singleInvoke("b", "double", TIMEOUT);

        assertEquals(RequestStatus.InvokeComplete, response.getRequestStatus());
        assertEquals(4, toInt(response.getResultObject()));
    }

    @Test
    void failingHandlerIsCountedAndReported() throws Exception {
        Queue<String> reported = new ConcurrentLinkedQueue<>();
        // Records the key of each entry whose handler threw.
        ServiceEvents.setEventDeliveryExceptionHandler(cache, new EventDeliveryExceptionHandler<String, Integer>() {
            public void onException(EventDeliveryExceptionArgs<String, Integer> args) {
                reported.add(args.getKey());
            }
        });
        ServiceEvents.setForEachEventHandler(cache, "check", (key, context) -> {
            if (key.equals("b")) {
                // Only b throws, so a and c count as successes. The status becomes
                // UnhandledExceptionInCallback and the thrown message is carried in the error
                // data.
                throw new IllegalStateException("b is bad");
            }
        });

        InvokeResponse response = cache.invoke("check", TIMEOUT);

        assertEquals(RequestStatus.UnhandledExceptionInCallback, response.getRequestStatus());
        assertEquals(2, response.getSuccessCount());
        assertEquals(1, response.getFailureCount());
        assertTrue(new String(response.getErrorData(), StandardCharsets.UTF_8).contains("b is bad"));
        // Exactly one report arrives, and it is for b.
        assertEquals(List.of("b"), List.copyOf(reported));
    }

    @Test
    void postedEventsReachTheHandler() throws Exception {
        Map<String, EventPayload> received = new ConcurrentHashMap<>();
        // received::put fits the handler's (key, payload) shape; the map keeps one payload per
        // key.
        ServiceEvents.setPostedEventHandler(cache, received::put);

        assertEquals(RequestStatus.EventPosted, cache.postEvent("a", "first", bytes(1), TIMEOUT).getRequestStatus());
        assertEquals(RequestStatus.EventPosted, cache.postEvent("c", "second", bytes(2), TIMEOUT).getRequestStatus());

        // Only a and c were posted to, so b never appears.
        assertEquals(Set.of("a", "c"), received.keySet());
        assertEquals("first", received.get("a").getEventInfo());
        assertArrayEquals(bytes(1), received.get("a").getPayload());
        assertEquals("second", received.get("c").getEventInfo());
        assertArrayEquals(bytes(2), received.get("c").getPayload());
    }

    @Test
    void aPostedEventThatFailsReturnsItsErrorData() throws Exception {
        // A one-way key encoder: the posted event's key cannot be decoded, so the event fails.
        Cache<String, Integer> oneWay = new CacheBuilder<String, Integer>(
                GridConnection.connect("bootstrapGateways=127.0.0.1:" + server.getPort()), "one-way", new KeyEncoder<String>() {
            // Decoding always throws, so key bytes can never be turned back into a String key.
            public String fromBytes(byte[] keyAsBytes) {
                throw new UnsupportedOperationException("keys are not decoded");
            }

            // Keys are encoded by their length, so "k" and every other one-character key encode to
            // the same integer 1.
            public KeyEncodingResult encode(String key) {
                return new IntegerKeyEncoder().encode(key.length());
            }
        }, String.class).build();
        // Adding the entry only needs encode, so it succeeds even though decoding always throws.
        oneWay.add("k", 1);
        ServiceEvents.setPostedEventHandler(oneWay, (key, payload) -> { });

        // Only the error text is checked, not the status.
        InvokeResponse response = oneWay.postEvent("k", "first", bytes(1), TIMEOUT);

        assertTrue(new String(response.getErrorData(), StandardCharsets.UTF_8).contains("keys are not decoded"));
    }

    @Test
    void largeArgumentReachesTheHandlerWhole() throws Exception {
        // Every byte is zero except the last, which is 7, so an argument that arrives cut short,
        // padded or reordered fails the array comparison.
        byte[] argument = new byte[70000];
        argument[argument.length - 1] = 7;
        Map<String, byte[]> received = new ConcurrentHashMap<>();
        ServiceEvents.setForEachEventHandler(cache, "measure",
                (key, context) -> received.put(key, context.getParameterObject()), bytes -> bytes);

        assertEquals(RequestStatus.InvokeComplete, cache.invoke("measure", argument, TIMEOUT).getRequestStatus());

        assertEquals(3, received.size());
        // Each of the three entries received the whole 70000-byte array.
        received.values().forEach(bytes -> assertArrayEquals(argument, bytes));
    }

    @Test
    void invokingAnUnregisteredNameFailsInTheCallback() throws Exception {
        // Only "visit" is registered, so "nobody" has no handler.
        ServiceEvents.setForEachEventHandler(cache, "visit", (key, context) -> { });

        InvokeResponse response = cache.invoke("nobody", TIMEOUT);

        assertEquals(RequestStatus.UnhandledExceptionInCallback, response.getRequestStatus());
        // Every entry fails, so the failure count equals the entry count of 3.
        assertEquals(3, response.getFailureCount());
        assertTrue(new String(response.getErrorData(), StandardCharsets.UTF_8).contains("No registered handler"));
    }

    @Test
    void invokingACacheWithOnlyAnExpirationHandlerFailsInTheCallback() throws Exception {
        // Only an expiration handler is registered, and it returns Save; there is no invocation
        // handler for "visit" or "double".
        ServiceEvents.setExpirationHandler(cache, (c, key) -> CacheEntryDisposition.Save);

        InvokeResponse response = cache.invoke("visit", TIMEOUT);
        assertEquals(RequestStatus.UnhandledExceptionInCallback, response.getRequestStatus());
        assertTrue(new String(response.getErrorData(), StandardCharsets.UTF_8).contains("No registered handler"));
        // A single-entry invoke on b fails the same way as a full invoke.
        InvokeResponse single = cache.singleInvoke("b", "double", TIMEOUT);
        assertEquals(RequestStatus.UnhandledExceptionInCallback, single.getRequestStatus());
    }
}
