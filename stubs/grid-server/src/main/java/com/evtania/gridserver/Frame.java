// Part of a stand-in for the grid server (not the real server): one message, a 208-byte little-endian header plus body.
package com.evtania.gridserver;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Frame {
    public static final int HEADER_SIZE = 208;
    public static final int KEY_SIZE = 40;
    public static final int MAGIC = 0xA5A50701;
    public static final int VERSION = 200;

    // Header field offsets.
    public static final int CODE = 0;
    public static final int VER = 4;
    public static final int RESERVED0 = 8;
    public static final int PID = 16;
    public static final int INIT_COUNT = 20;
    public static final int MSG_TYPE = 24;
    public static final int PARAM1 = 28;
    public static final int PARAM2 = 32;
    public static final int PARAM3 = 36;
    public static final int PARAM4 = 40;
    public static final int PARAM5 = 44;
    public static final int KEY = 48;
    public static final int KEY1 = 88;
    public static final int KEY2 = 128;
    public static final int TOTAL_LEN = 168;
    public static final int DATA_LEN = 172;
    public static final int RET_CODE = 176;
    public static final int LOCK_TKT = 180;
    public static final int AUTH_TKT = 184;
    public static final int MSG_FLAGS = 192;
    public static final int CLIENT_VERSION = 196;
    public static final int COOKIE_LOWER = 200;
    public static final int COOKIE_UPPER = 204;

    private final ByteBuffer header;
    private byte[] body;

    public Frame() {
        this(new byte[HEADER_SIZE], new byte[0]);
    }

    private Frame(byte[] header, byte[] body) {
        this.header = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        this.body = body;
    }

    // Reads one request: the header, then max(total_len, data_len) body bytes; null at end of stream.
    public static Frame read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[HEADER_SIZE];
        try {
            din.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        Frame frame = new Frame(header, new byte[0]);
        int length = Math.max(frame.getInt(TOTAL_LEN), frame.getInt(DATA_LEN));
        if (length > 0) {
            frame.body = new byte[length];
            din.readFully(frame.body);
        }
        return frame;
    }

    // The header followed by the body, as sent.
    public byte[] toBytes() {
        byte[] out = Arrays.copyOf(header.array(), HEADER_SIZE + body.length);
        System.arraycopy(body, 0, out, HEADER_SIZE, body.length);
        return out;
    }

    // A reply of the given type: copies magic, version, pid, init count, key, flags, client version and
    // cookie of this request; param2 carries the gateway version.
    public Frame reply(int msgType) {
        Frame r = new Frame();
        for (int off : new int[] {CODE, VER, PID, INIT_COUNT, MSG_FLAGS, COOKIE_LOWER, COOKIE_UPPER}) {
            r.setInt(off, getInt(off));
        }
        r.header.putShort(CLIENT_VERSION, header.getShort(CLIENT_VERSION));
        r.setKey(KEY, getKey(KEY));
        r.setInt(MSG_TYPE, msgType);
        r.setInt(PARAM2, Gateways.VERSION);
        return r;
    }

    public int getInt(int offset) {
        return header.getInt(offset);
    }

    public void setInt(int offset, int value) {
        header.putInt(offset, value);
    }

    // The 40-byte key at KEY, KEY1 or KEY2.
    public byte[] getKey(int offset) {
        return Arrays.copyOfRange(header.array(), offset, offset + KEY_SIZE);
    }

    public void setKey(int offset, byte[] key) {
        System.arraycopy(key, 0, header.array(), offset, KEY_SIZE);
    }

    public int msgType() {
        return getInt(MSG_TYPE);
    }

    public int param1() {
        return getInt(PARAM1);
    }

    public int param2() {
        return getInt(PARAM2);
    }

    public int retCode() {
        return getInt(RET_CODE);
    }

    public int lockTicket() {
        return getInt(LOCK_TKT);
    }

    public long cookie() {
        return ((long) getInt(COOKIE_UPPER) << 32) | (getInt(COOKIE_LOWER) & 0xFFFFFFFFL);
    }

    public void setCookie(long cookie) {
        setInt(COOKIE_UPPER, (int) (cookie >>> 32));
        setInt(COOKIE_LOWER, (int) cookie);
    }

    public byte[] body() {
        return body;
    }

    // Sets the body and data_len to its length.
    public void setBody(byte[] body) {
        this.body = body;
        setInt(DATA_LEN, body.length);
    }

    // Sets the bytes sent after the header without touching data_len (for bodies followed by raw keys).
    public void setRawBody(byte[] body) {
        this.body = body;
    }
}
