// Part of a stand-in for the grid server (not the real server): runs invocations (INVOKE 0x1D with index header
// reserved 2 or 3) through a subscribed client: sends it the invoke event, holds the request until the client's
// completion (INVDONE / SMIDONE) and answers with the counts and the result and exception keys it stored.
package com.evtania.gridserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Invocations {
    // The 104-byte index header at the start of an INVOKE body (and inside InvokeParams at REQ_HDR).
    static final int INDEX_HEADER_SIZE = 104;
    static final int KIND = 0;
    static final int APP_ID = 4;
    static final int INVOKE_TIMEOUT = 32;
    static final int EVENT_APP_ID = 36;
    static final int INVGRID_ID = 88;
    static final int REQ_VERNO = 96;
    static final int REQ_SPECIAL = 97;
    static final int KIND_INVOKE = 2;
    static final int KIND_SINGLE = 3;
    static final int SPECIAL_POST_EVENT = 2;

    // InvokeParams, the body of an invoke event and of its completion.
    static final int PARAMS_SIZE = 504;
    static final int NUM_KEYS = 16;
    static final int NUM_SUCCESSFUL = 20;
    static final int NUM_FAILED = 24;
    static final int RESULTS_KEY = 48;
    static final int EXCEPTIONS_KEY = 88;
    static final int REQ_HDR = 128;

    // InvokeResultStruct, the head of an INVOKE reply body; reserved 3 says an SMI result follows it.
    static final int RESULT_SIZE = 96;
    static final int RESULT_NUM_SUCCESSFUL = 4;
    static final int RESULT_NUM_FAILED = 8;
    static final int RESULT_RESULTS_KEY = 16;
    static final int RESULT_EXCEPTIONS_KEY = 56;
    static final int INLINE_RESULT = 3;

    static final int INVOKE_ONCE_APP = 0x40000001;
    static final int RESULT_APP = 0x40000000;

    private final ObjectStore store;
    private final EventHub events;
    private final Gateways gateways;
    // Invocations waiting for their completion, by results key.
    private final Map<ObjectId, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();

    Invocations(ObjectStore store, EventHub events, Gateways gateways) {
        this.store = store;
        this.events = events;
        this.gateways = gateways;
    }

    // 0x1D INVOKE: sends the invoke event to the handling client and answers once it completes (or times out).
    Frame invoke(Frame request) {
        byte[] body = request.body();
        ByteBuffer hdr = le(body);
        int appId = hdr.getInt(APP_ID);
        boolean single = hdr.getInt(KIND) == KIND_SINGLE;
        boolean postEvent = single && body[REQ_SPECIAL] == SPECIAL_POST_EVENT;
        Frame reply = request.reply(MsgType.INVOKE_RPY);
        reply.setInt(Frame.PARAM1, request.param1());

        byte[] resultsKey = newKey();
        List<byte[]> keys;
        byte[] subject = resultsKey;
        if (single) {
            StoredObject target = store.get(request.getKey(Frame.KEY));
            if (target == null) {
                return status(reply, RetCode.NOT_FOUND);
            }
            subject = target.getKey();
            keys = List.of(subject);
        } else if (appId == INVOKE_ONCE_APP) {
            keys = List.of(new byte[Frame.KEY_SIZE]);
        } else {
            keys = store.keysOf(appId);
            if (keys.isEmpty()) {
                reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
                reply.setBody(new byte[RESULT_SIZE]);
                return reply;
            }
        }
        Long cookie = handler(appId, hdr.getInt(INVGRID_ID));
        if (cookie == null) {
            return status(reply, RetCode.OPERATION_FAILED);
        }

        byte[] exceptionsKey = newKey();
        int paramLength = request.getInt(Frame.PARAM3);
        ByteBuffer params = le(new byte[PARAMS_SIZE + paramLength]);
        params.putInt(NUM_KEYS, keys.size());
        params.put(RESULTS_KEY, resultsKey);
        params.put(EXCEPTIONS_KEY, exceptionsKey);
        params.put(REQ_HDR, body, 0, INDEX_HEADER_SIZE);
        params.putInt(REQ_HDR + EVENT_APP_ID, gateways.getIp());
        params.put(PARAMS_SIZE, body, body.length - paramLength, paramLength);

        ObjectId id = ObjectId.of(resultsKey);
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        pending.put(id, done);
        byte[] completion;
        try {
            events.queue(cookie, single ? EventHub.SINGLE_INVOKE : EventHub.INVOKE, subject, params.array(),
                    eventKeys(keys, body[REQ_VERNO] != 0));
            int timeout = hdr.getInt(INVOKE_TIMEOUT);
            completion = timeout > 0 ? done.get(timeout, TimeUnit.SECONDS) : done.get();
        } catch (TimeoutException e) {
            return status(reply, RetCode.TIMEOUT);
        } catch (InterruptedException | ExecutionException e) {
            return status(reply, RetCode.OPERATION_FAILED);
        } finally {
            pending.remove(id);
        }

        ByteBuffer c = le(completion);
        byte[] inline = single && !postEvent ? Arrays.copyOfRange(completion, PARAMS_SIZE, completion.length) : new byte[0];
        ByteBuffer result = le(new byte[RESULT_SIZE + inline.length]);
        result.putInt(KIND, inline.length > 0 ? INLINE_RESULT : 0);
        result.putInt(RESULT_NUM_SUCCESSFUL, c.getInt(NUM_SUCCESSFUL));
        result.putInt(RESULT_NUM_FAILED, c.getInt(NUM_FAILED));
        if (store.get(resultsKey) != null) {
            result.put(RESULT_RESULTS_KEY, resultsKey);
        }
        if (store.get(exceptionsKey) != null) {
            result.put(RESULT_EXCEPTIONS_KEY, exceptionsKey);
        }
        result.put(RESULT_SIZE, inline);
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        reply.setBody(result.array());
        return reply;
    }

    // 0x21 INVDONE / 0x28 SMIDONE: hands the completion to the waiting INVOKE; a late one (after a timeout)
    // drops the objects it stored.
    Frame complete(Frame request) {
        byte[] body = request.body();
        byte[] resultsKey = Arrays.copyOfRange(body, RESULTS_KEY, RESULTS_KEY + Frame.KEY_SIZE);
        CompletableFuture<byte[]> done = pending.remove(ObjectId.of(resultsKey));
        if (done != null) {
            done.complete(body);
        } else {
            store.remove(resultsKey);
            store.remove(Arrays.copyOfRange(body, EXCEPTIONS_KEY, EXCEPTIONS_KEY + Frame.KEY_SIZE));
        }
        boolean single = request.msgType() == MsgType.SMIDONE_REQ;
        Frame reply = request.reply(single ? MsgType.SMIDONE_RPY : MsgType.INVDONE_RPY);
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        return reply;
    }

    // The client that runs an invocation of an app: the first subscribed to it; one aimed at an invocation grid
    // (invoke-once with an IG name, a parallel invoke with an IG) goes to the grid's worker, a client subscribed to
    // both the app and the grid.
    private Long handler(int appId, int igId) {
        List<Long> cookies = new ArrayList<>(events.subscribers(appId));
        if (igId != 0) {
            cookies.retainAll(events.igSubscribers(igId));
        }
        return cookies.isEmpty() ? null : cookies.get(0);
    }

    // The keys sent after the event body; with req_verno the app id slot carries the object's version.
    private List<byte[]> eventKeys(List<byte[]> keys, boolean withVersions) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] key : keys) {
            byte[] copy = key.clone();
            if (withVersions) {
                synchronized (store) {
                    StoredObject o = store.get(key);
                    le(copy).putInt(ObjectId.APP_ID, o == null ? 0 : o.getVersion());
                }
            }
            out.add(copy);
        }
        return out;
    }

    // A unique key for an invocation's results or exceptions object; under this app id the second int of
    // ext_obj_id is the partition the client routes it by.
    private static byte[] newKey() {
        ByteBuffer key = le(new byte[Frame.KEY_SIZE]);
        key.putInt(ObjectId.APP_ID, RESULT_APP);
        key.putShort(ObjectId.FLAGS, (short) ObjectId.FLAG_USE_EXT_ID);
        byte[] id = new byte[Frame.KEY_SIZE - ObjectId.EXT_OBJ_ID];
        ThreadLocalRandom.current().nextBytes(id);
        key.put(ObjectId.EXT_OBJ_ID, id);
        key.putInt(ObjectId.EXT_OBJ_ID + 4, ThreadLocalRandom.current().nextInt(Gateways.PARTITIONS));
        return key.array();
    }

    private static Frame status(Frame reply, int retCode) {
        reply.setInt(Frame.RET_CODE, retCode);
        return reply;
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
