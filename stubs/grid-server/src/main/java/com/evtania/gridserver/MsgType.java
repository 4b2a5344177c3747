// Part of a stand-in for the grid server (not the real server): message type numbers (msg_type).
package com.evtania.gridserver;

/**
 * Constant msg_type numbers: the handlers test requests against them (LK_READ, UNLK_REMOVE,
 * SMIDONE_REQ) and label each reply with its reply type, such as ACCESS_RPY.
 */
public final class MsgType {
    public static final int READ = 0x03;
    public static final int REMOVE = 0x04;
    public static final int ACCESS_RPY = 0x05;
    public static final int LK_READ = 0x06;
    public static final int UNLK_REMOVE = 0x08;
    public static final int LOCK = 0x09;
    public static final int UNLOCK = 0x0A;
    public static final int ASYNC_REQ = 0x0C;
    public static final int ASYNC_RPY = 0x0E;
    public static final int REGEV_REQ = 0x0F;
    public static final int REGEV_RPY = 0x10;
    public static final int STARTEV_REQ = 0x11;
    public static final int STARTEV_RPY = 0x12;
    public static final int STOPEV_REQ = 0x13;
    public static final int STOPEV_RPY = 0x14;
    public static final int GWY_REQ = 0x16;
    public static final int GWY_RPY = 0x17;
    public static final int CLEAR_REQ = 0x18;
    public static final int CLEAR_RPY = 0x19;
    public static final int INVOKE_REQ = 0x1D;
    public static final int INVOKE_RPY = 0x1E;
    public static final int READMETA = 0x1F;
    public static final int INVDONE_REQ = 0x21;
    public static final int INVDONE_RPY = 0x22;
    public static final int PUT = 0x25;
    public static final int SMIDONE_REQ = 0x28;
    public static final int SMIDONE_RPY = 0x29;

    private MsgType() {
    }
}
