// Part of a stand-in for the grid server (not the real server): return codes (ret_code) as the client maps them.
package com.evtania.gridserver;

public final class RetCode {
    public static final int SUCCESS = 1;
    public static final int OBJECT_ADDED = 2;
    public static final int OBJECT_UPDATED = 3;
    public static final int OBJECT_ERROR = -1;
    public static final int OBJECT_LOCKED = -2;
    public static final int NOT_FOUND = -4;
    public static final int WRONG_CLIENT = -5;
    public static final int TIMEOUT = -8;
    public static final int VERSION_MISMATCH = -10;
    public static final int OBJECT_EXISTS = -11;
    public static final int NOT_IMPLEMENTED = -19;
    public static final int WRONG_EPOCH = -20;
    public static final int OPERATION_FAILED = -21;

    private RetCode() {
    }
}
