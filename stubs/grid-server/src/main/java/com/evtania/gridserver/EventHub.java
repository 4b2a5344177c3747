// Part of a stand-in for the grid server (not the real server): event registration, subscriptions, the long poll
// and the service events (expiration, read-through load, refresh-ahead, write-behind, erase-behind).
package com.evtania.gridserver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class EventHub {
    // The state server epoch sent in every register, start and poll reply; fixed for the server's lifetime.
    public static final int EPOCH = 1;

    // Event types (key2.app_id of a poll reply).
    public static final int EXPIRATION = 1;
    public static final int INVOKE = 4;
    public static final int SINGLE_INVOKE = 6;
    public static final int REFRESH_AHEAD = 7;
    public static final int WRITE_BEHIND = 8;
    public static final int ERASE_BEHIND = 9;

    // Dispositions carried in param1 of the next poll.
    static final int SAVE = 1;
    static final int REMOVE = 2;
    static final int NOT_HANDLED = 3;

    static final int AUX_HANDLER_FLAG = 0x8;
    // PUT and REMOVE param1: async write-through.
    static final int WRITE_THROUGH = 0x20;
    static final int READ_THROUGH_BITS = 0x2 | 0x4 | 0x20;
    static final int READ_PENDING = -9;
    static final long POLL_WAIT_MILLIS = 1000;
    static final long LOAD_WAIT_MILLIS = 5000;
    static final long SCAN_INTERVAL_MILLIS = 100;

    private record Event(int type, byte[] key, byte[] body, List<byte[]> keys) {
    }

    // One registered client: its sessions (primary and auxiliary), events waiting for a poll, subscriptions.
    private static final class Client {
        final List<Session> sessions = new CopyOnWriteArrayList<>();
        final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        final Set<Integer> appIds = ConcurrentHashMap.newKeySet();
        final Set<Integer> igIds = ConcurrentHashMap.newKeySet();

        boolean isAlive() {
            for (Session s : sessions) {
                if (!s.getSocket().isClosed()) {
                    return true;
                }
            }
            return false;
        }
    }

    // Backing-store event schedule of one object.
    private static final class Due {
        long next;
        int sentVersion;
    }

    private final ObjectStore store;
    private final AtomicLong lastCookie = new AtomicLong();
    // Clients in registration order (a map keeps the first subscriber first).
    private final Map<Long, Client> clients = new ConcurrentHashMap<>();
    private final List<Long> order = new CopyOnWriteArrayList<>();
    // Objects waiting for an expiration disposition, with the cookie the event went to.
    private final Map<ObjectId, Long> expiring = new ConcurrentHashMap<>();
    // Read-through loads asked of a client, with the time asked.
    private final Map<ObjectId, Long> loading = new ConcurrentHashMap<>();
    private final Map<ObjectId, Due> due = new ConcurrentHashMap<>();
    private final Thread scanner;
    private volatile boolean running = true;

    EventHub(ObjectStore store) {
        this.store = store;
        store.expiryHook = this::expired;
        scanner = new Thread(this::scanLoop, "grid-server-events");
        scanner.setDaemon(true);
        scanner.start();
    }

    void close() {
        running = false;
        scanner.interrupt();
    }

    // ---- methods for the other parts of the stand-in ----

    // Live cookies subscribed to an app id, first registered first.
    public List<Long> subscribers(int appId) {
        return liveCookies(appId, false);
    }

    // Live cookies subscribed to an invocation grid id (STARTEV with param3 = 1).
    public List<Long> igSubscribers(int igId) {
        return liveCookies(igId, true);
    }

    // Queues an event for a cookie: type, 40-byte subject key, body (data_len) and raw 40-byte keys sent after it.
    public void queue(long cookie, int type, byte[] key, byte[] body, List<byte[]> keys) {
        Client client = clients.get(cookie);
        if (client != null) {
            client.events.add(new Event(type, key, body, keys));
        }
    }

    // Queues an event for the first live client subscribed to the app id; returns its cookie, or null if none.
    public Long raise(int appId, int type, byte[] key, byte[] body, List<byte[]> keys) {
        List<Long> cookies = subscribers(appId);
        if (cookies.isEmpty()) {
            return null;
        }
        queue(cookies.get(0), type, key, body, keys);
        return cookies.get(0);
    }

    // ---- requests ----

    // 0x0F REGEV: a primary session gets a new cookie; an auxiliary one (msg_flags 0x8) joins the cookie it sends.
    Frame register(Session session, Frame request) {
        Frame reply = request.reply(MsgType.REGEV_RPY);
        reply.setInt(Frame.PARAM1, EPOCH);
        long cookie;
        if ((request.getInt(Frame.MSG_FLAGS) & AUX_HANDLER_FLAG) != 0) {
            cookie = request.cookie();
            Client client = clients.get(cookie);
            if (client == null) {
                reply.setInt(Frame.RET_CODE, RetCode.WRONG_CLIENT);
                return reply;
            }
            client.sessions.add(session);
        } else {
            cookie = lastCookie.incrementAndGet();
            Client client = new Client();
            client.sessions.add(session);
            clients.put(cookie, client);
            order.add(cookie);
        }
        reply.setCookie(cookie);
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        return reply;
    }

    // 0x11 STARTEV: subscribes the cookie to the app id in param1 (an IG id when param3 = 1).
    Frame start(Frame request) {
        Frame reply = request.reply(MsgType.STARTEV_RPY);
        reply.setInt(Frame.PARAM1, EPOCH);
        Client client = clients.get(request.cookie());
        int ret;
        if (request.param2() != EPOCH) {
            ret = RetCode.WRONG_EPOCH;
        } else if (client == null) {
            ret = RetCode.WRONG_CLIENT;
        } else {
            (request.getInt(Frame.PARAM3) == 1 ? client.igIds : client.appIds).add(request.param1());
            ret = RetCode.SUCCESS;
        }
        reply.setInt(Frame.RET_CODE, ret);
        return reply;
    }

    // 0x0C ASYNC_REQ: applies the disposition of the previous event, then waits for the next one.
    Frame poll(Frame request) {
        byte[] lastKey = request.getKey(Frame.KEY);
        int disposition = request.param1();
        if (disposition == SAVE || disposition == REMOVE || disposition == NOT_HANDLED) {
            ObjectId id = ObjectId.of(lastKey);
            if (expiring.containsKey(id)) {
                if (disposition == SAVE) {
                    store.restartTimeout(lastKey);
                } else {
                    store.remove(lastKey);
                }
                expiring.remove(id);
            }
        }
        Event event = null;
        try {
            Client client = clients.get(request.cookie());
            if (client != null) {
                event = client.events.poll(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } else {
                Thread.sleep(POLL_WAIT_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Frame reply = request.reply(MsgType.ASYNC_RPY);
        reply.setInt(Frame.PARAM1, EPOCH);
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        if (event == null) {
            reply.setKey(Frame.KEY, new byte[Frame.KEY_SIZE]);
            return reply;
        }
        reply.setKey(Frame.KEY, event.key());
        reply.setInt(Frame.KEY2, event.type());
        reply.setBody(event.body());
        if (!event.keys().isEmpty()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(event.body());
            event.keys().forEach(out::writeBytes);
            reply.setRawBody(out.toByteArray());
        }
        return reply;
    }

    // 0x03 READ / 0x06 LK_READ: a read-through read of a missing object asks a subscribed client to load it and
    // answers ReadPending until the object is stored (or the wait passes).
    Frame read(Frame request) {
        byte[] key = request.getKey(Frame.KEY);
        ObjectId id = ObjectId.of(key);
        if ((request.param2() & READ_THROUGH_BITS) != 0 && store.get(key) == null) {
            long now = System.currentTimeMillis();
            Long asked = loading.get(id);
            if (asked == null && raise(id.appId(), REFRESH_AHEAD, key, new byte[0], List.of()) != null) {
                loading.put(id, now);
                asked = now;
            }
            if (asked != null && now - asked < LOAD_WAIT_MILLIS) {
                Frame reply = request.reply(MsgType.ACCESS_RPY);
                reply.setInt(Frame.RET_CODE, READ_PENDING);
                return reply;
            }
        }
        loading.remove(id);
        return store.read(request);
    }

    // 0x25 PUT: a write with the async write-through flag raises write-behind (the store handler).
    Frame put(Frame request) {
        Frame reply = store.put(request);
        if ((request.param1() & WRITE_THROUGH) != 0 && reply.retCode() > 0) {
            byte[] key = request.getKey(Frame.KEY);
            raise(ObjectId.appIdOf(key), WRITE_BEHIND, key, new byte[0], List.of());
        }
        return reply;
    }

    // 0x04 REMOVE / 0x08 UNLK_REMOVE: removing an object with a backing-store policy, or with the async
    // write-through flag, raises erase-behind.
    Frame remove(Frame request) {
        byte[] key = request.getKey(Frame.KEY);
        StoredObject removed = store.get(key);
        Frame reply = store.remove(request);
        if (removed != null && reply.retCode() == RetCode.SUCCESS) {
            due.remove(removed.getId());
            if (removed.getBackingStoreMode() != 0 || (request.param1() & WRITE_THROUGH) != 0) {
                raise(removed.getId().appId(), ERASE_BEHIND, removed.getKey(), new byte[0], List.of());
            }
        }
        return reply;
    }

    // ---- internals ----

    private List<Long> liveCookies(int id, boolean ig) {
        List<Long> cookies = new ArrayList<>();
        for (Long cookie : order) {
            Client client = clients.get(cookie);
            if (client == null || !client.isAlive()) {
                clients.remove(cookie);
                order.remove(cookie);
            } else if ((ig ? client.igIds : client.appIds).contains(id)) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    // ObjectStore's expiry hook: true keeps the object while a subscribed client decides (expiration event).
    private boolean expired(StoredObject object) {
        ObjectId id = object.getId();
        Long cookie = expiring.get(id);
        Client waiting = cookie == null ? null : clients.get(cookie);
        if (waiting != null && waiting.isAlive()) {
            return true;
        }
        synchronized (store) {
            if (store.get(object.getKey()) != object || !object.isExpired(System.currentTimeMillis())) {
                expiring.remove(id);
                return false;
            }
        }
        cookie = raise(id.appId(), EXPIRATION, object.getKey(), new byte[0], List.of());
        if (cookie == null) {
            expiring.remove(id);
            return false;
        }
        expiring.put(id, cookie);
        return true;
    }

    // Raises refresh-ahead at each interval, and write-behind at an interval when the object changed since the last one.
    private void scanLoop() {
        while (running) {
            try {
                Thread.sleep(SCAN_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            Set<Integer> appIds = new HashSet<>();
            for (Long cookie : order) {
                Client client = clients.get(cookie);
                if (client != null && client.isAlive()) {
                    appIds.addAll(client.appIds);
                }
            }
            Set<ObjectId> seen = new HashSet<>();
            for (int appId : appIds) {
                for (byte[] key : store.keysOf(appId)) {
                    StoredObject o = store.get(key);
                    if (o == null || o.getBackingStoreMode() == 0 || o.getBackingStoreInterval() <= 0) {
                        continue;
                    }
                    long interval = o.getBackingStoreInterval() * 1000L;
                    seen.add(o.getId());
                    Due d = due.computeIfAbsent(o.getId(), k -> new Due());
                    if (d.next == 0) {
                        d.next = now + interval;
                    } else if (now >= d.next) {
                        d.next = now + interval;
                        if (o.getBackingStoreMode() == 1) {
                            raise(appId, REFRESH_AHEAD, o.getKey(), new byte[0], List.of());
                        } else if (o.getVersion() != d.sentVersion) {
                            d.sentVersion = o.getVersion();
                            raise(appId, WRITE_BEHIND, o.getKey(), new byte[0], List.of());
                        }
                    }
                }
            }
            due.keySet().retainAll(seen);
        }
    }
}
