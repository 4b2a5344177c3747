package com.evtania.client.messaging.messages;

import org.apache.logging.log4j.LogManager;

/**
 * Message types of the protocol used between the client and the server.
 */

public enum MessageTypes implements HasValue<Integer> {

    /**
     * Used in initializing a MessageHeader.
     */
    CLMSG_NULL_MSG(0x0000),

    /**
     * Returned in response to access requests such as read,
     * store, update, etc.
     */
    CLMSG_ACCESS_RPY_MSG(0x0005),

    /**
     * Request the server store an object.
     */
    CLMSG_STORE_REQ_MSG(0x0001, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Request the server update an existing object.
     */
    CLMSG_UPDATE_REQ_MSG(0x0002, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Request the server return an object without locking.
     */
    CLMSG_READ_REQ_MSG(0x0003, CLMSG_ACCESS_RPY_MSG, Permission.Read, true, false, false),

    /**
     * Request the server remove an object.
     */
    CLMSG_REMOVE_REQ_MSG(0x0004, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),
    /**
     * Request the server lock an object and return it.
     */
    CLMSG_LK_READ_REQ_MSG(0x0006, CLMSG_ACCESS_RPY_MSG, Permission.Read, true, false, true),

    /**
     * Request the server update a locked object.  The reply is a
     * CLMSG_ACCESS_RPY_MSG.
     */
    CLMSG_UPDATE_LKD_REQ_MSG(0x0007, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Request the server remove a locked object.  The reply is a
     * CLMSG_ACCESS_RPY_MSG.
     */
    CLMSG_UNLK_REMOVE_REQ_MSG(0x0008, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Request the server lock an object.
     */
    CLMSG_LOCK_REQ_MSG(0x0009, CLMSG_ACCESS_RPY_MSG, Permission.Read, true, false, true),

    /**
     * Request the server unlock a locked object.  The reply is a
     * CLMSG_ACCESS_RPY_MSG.
     */
    CLMSG_UNLOCK_REQ_MSG(0x000A, CLMSG_ACCESS_RPY_MSG, Permission.Read, true, false, false),

    /**
     * Request the server store a locked object.  The reply is a
     * CLMSG_ACCESS_RPY_MSG.
     */
    CLMSG_LK_STORE_REQ_MSG(0x000B, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, true),

    /**
     * Asynchronous Reply
     */
    CLMSG_ASYNC_RPY_MSG(0x000e),

    /**
     * Request an asynchronous operation
     */
    CLMSG_ASYNC_REQ_MSG(0x000c, CLMSG_ASYNC_RPY_MSG, Permission.None, false, false, false),

    /**
     * Reply to an event registration request
     */
    CLMSG_REGEV_RPY_MSG(0x0010),

    /**
     * Register to receive async event notifications
     */
    CLMSG_REGEV_REQ_MSG(0x000f, CLMSG_REGEV_RPY_MSG, Permission.None, false, false, false),

    /**
     * Reply to a start event notifications request
     */
    CLMSG_STARTEV_RPY_MSG(0x0012),

    /**
     * Start event notifications
     */
    CLMSG_STARTEV_REQ_MSG(0x0011, CLMSG_STARTEV_RPY_MSG, Permission.Write, false, true, false),

    /**
     * Reply to a stop event notifications request
     */
    CLMSG_STOPEV_RPY_MSG(0x0014),

    /**
     * Stop event notifications
     */
    CLMSG_STOPEV_REQ_MSG(0x0013, CLMSG_STOPEV_RPY_MSG, Permission.None, false, true, false),

    /**
     * Data transfer request replication message.
     */
    CLMSG_REPL_DATA_REQ_MSG(0x0015, CLMSG_ACCESS_RPY_MSG, Permission.None, true, false, false),

    /**
     * Replication gateway reply.
     */
    CLMSG_REPL_GWY_RPY_MSG(0x0017),

    /**
     * Replication gateway request.
     */
    CLMSG_REPL_GWY_REQ_MSG(0x0016, CLMSG_REPL_GWY_RPY_MSG, Permission.None, false, false, false),

    /**
     * Reply to a clear request.
     */
    CLMSG_CLEAR_RPY_MSG(0x0019),

    /**
     * Clear request.
     */
    CLMSG_CLEAR_REQ_MSG(0x0018, CLMSG_CLEAR_RPY_MSG, Permission.Write, false, true, false),

    /**
     * Reply to a content cache size request.
     */
    CLMSG_CCACHE_SZ_RPY_MSG(0x001b),

    /**
     * Get the size of the content cache.
     */
    CLMSG_CCACHE_SZ_REQ_MSG(0x001a, CLMSG_CCACHE_SZ_RPY_MSG, Permission.None, false, false, false),

    /**
     * Replication remove request.
     */
    CLMSG_REPL_REMOVE_REQ_MSG(0x001c, CLMSG_ACCESS_RPY_MSG, Permission.None, true, false, false),

    /**
     * msg function call reply
     */
    CLMSG_INVOKE_RPY_MSG(0x001e),

    /**
     * msg function call
     */
    CLMSG_INVOKE_REQ_MSG(0x001d, CLMSG_INVOKE_RPY_MSG, Permission.Read, false, true, false),

    /**
     * get object metadata
     */
    CLMSG_READMETA_REQ_MSG(0x001f, CLMSG_ACCESS_RPY_MSG, Permission.Read, true, false, false),

    /**
     * update object's metadata
     */
    CLMSG_UPDATEMETA_REQ_MSG(0x0020, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Reply to CLMSG_INVDONE_REQ_MSG
     */
    CLMSG_INVDONE_RPY_MSG(0x0022),

    /**
     * Invocation done request
     */
    CLMSG_INVDONE_REQ_MSG(0x0021, CLMSG_INVDONE_RPY_MSG, Permission.None, true, false, false),

    /**
     * Login - Reply ack
     */
    CLMSG_LOGIN_RPY_MSG(0x0024),

    /**
     * Login request
     */
    CLMSG_LOGIN_REQ_MSG(0x0023, CLMSG_LOGIN_RPY_MSG, Permission.None, false, true, false),

    /**
     * put object into storage
     */
    CLMSG_PUT_REQ_MSG(0x0025, CLMSG_ACCESS_RPY_MSG, Permission.Write, true, false, false),

    /**
     * Logout - Reply ack
     */
    CLMSG_LOGOUT_RPY_MSG(0x0027),

    /**
     * Logout request
     */
    CLMSG_LOGOUT_REQ_MSG(0x0026, CLMSG_LOGOUT_RPY_MSG, Permission.None, false, true, false),

    /**
     * Reply to CLMSG_SMIDONE_REQ_MSG
     */
    CLMSG_SMIDONE_RPY_MSG(0x0029),

    /**
     * SMI done request
     */
    CLMSG_SMIDONE_REQ_MSG(0x0028, CLMSG_SMIDONE_RPY_MSG, Permission.None, false, false, false),

    /**
     * Reply for host IP address request
     */
    CLMSG_HOST_IP_RPY_MSG(0x002C),
    /**
     * Host address request
     */
    CLMSG_HOST_IP_REQ_MSG(0x002B, CLMSG_HOST_IP_RPY_MSG, Permission.None, false, false, false);

    /**
     * isAuthRequired only distinguishes None from any other value.
     */
    private enum Permission {
        Read, Write, None
    }

    /**
     * Reply types use the one-argument constructor. Their expected reply and permission are null
     * and all flags are false, so isAuthRequired returns true for them.
     */
    private int _value;
    private MessageTypes _expectedReply;
    private Permission _permission;
    private boolean _requiresKey, _appIdInParam1, _isLocking;

    /**
     * A request prints its expected reply's toString. A reply's _expectedReply is null, so the
     * nesting stops after one level.
     */
    @Override
    public String toString() {
        return "MessageTypes{" +
                "_value=" + _value +
                ", _expectedReply=" + _expectedReply +
                ", _permission=" + _permission +
                ", _requiresKey=" + _requiresKey +
                ", _appIdInParam1=" + _appIdInParam1 +
                ", _isLocking=" + _isLocking +
                '}' + getClass().getCanonicalName();
    }

    MessageTypes(int value) {
        _value = value;
    }

    /**
     * The expectedReply argument must be declared earlier in the enum, or the code will not
     * compile. This is why each reply constant precedes its request. appIdInKey is stored as
     * _requiresKey.
     */
    MessageTypes(int value, MessageTypes expectedReply, Permission permission, boolean appIdInKey, boolean appIdInParam1, boolean isLocking) {
        this._value = value;
        this._expectedReply = expectedReply;
        this._permission = permission;
        _requiresKey = appIdInKey;
        this._appIdInParam1 = appIdInParam1;
        this._isLocking = isLocking;
    }

    @Override
    public Integer value() {
        return _value;
    }

    /**
     * Enum constants are shared by every user in the JVM, so no other constant's fields may be
     * copied into this one; a header's type is changed with MessageHeader.setMessageType.
     */
    public void reset(MessageTypes messageType) {
        if (messageType != this) {
            throw new UnsupportedOperationException("Shared message type " + name() + " cannot be reset to " + messageType);
        }
        this._value = messageType._value;
        this._appIdInParam1 = messageType._appIdInParam1;
        this._expectedReply = messageType._expectedReply;
        this._isLocking = messageType._isLocking;
        this._permission = messageType._permission;
        this._requiresKey = messageType._requiresKey;
    }

    /**
     * True only for CLMSG_LK_READ_REQ_MSG, CLMSG_LOCK_REQ_MSG and CLMSG_LK_STORE_REQ_MSG.
     */
    public boolean isLockingRequest() {
        return _isLocking;
    }

    /**
     * MessageHeader uses this to decide whether the key's partition number applies.
     */
    public boolean requiresKey() {
        return _requiresKey;
    }

    public boolean isAuthRequired() {
        return _permission != Permission.None;
    }

    /**
     * True for the start and stop event, clear, invoke, login and logout requests.
     */
    public boolean isAppIdInParam1() {
        return _appIdInParam1;
    }

    /**
     * Null for reply types and CLMSG_NULL_MSG.
     */
    public MessageTypes getExpectedReply() {
        return _expectedReply;
    }

    /**
     * Must be kept in step with the declared values. 0x000D and 0x002A are not assigned and fall
     * through to the default.
     */
    public static MessageTypes fromInt(int messageType) {
        switch (messageType) {
            case 0x0000:
                return CLMSG_NULL_MSG;
            case 0x0001:
                return CLMSG_STORE_REQ_MSG;
            case 0x0002:
                return CLMSG_UPDATE_REQ_MSG;
            case 0x0003:
                return CLMSG_READ_REQ_MSG;
            case 0x0004:
                return CLMSG_REMOVE_REQ_MSG;
            case 0x0005:
                return CLMSG_ACCESS_RPY_MSG;
            case 0x0006:
                return CLMSG_LK_READ_REQ_MSG;
            case 0x0007:
                return CLMSG_UPDATE_LKD_REQ_MSG;
            case 0x0008:
                return CLMSG_UNLK_REMOVE_REQ_MSG;
            case 0x0009:
                return CLMSG_LOCK_REQ_MSG;
            case 0x000A:
                return CLMSG_UNLOCK_REQ_MSG;
            case 0x000B:
                return CLMSG_LK_STORE_REQ_MSG;
            case 0x000C:
                return CLMSG_ASYNC_REQ_MSG;
            case 0x000E:
                return CLMSG_ASYNC_RPY_MSG;
            case 0x000F:
                return CLMSG_REGEV_REQ_MSG;
            case 0x0010:
                return CLMSG_REGEV_RPY_MSG;
            case 0x0011:
                return CLMSG_STARTEV_REQ_MSG;
            case 0x0012:
                return CLMSG_STARTEV_RPY_MSG;
            case 0x0013:
                return CLMSG_STOPEV_REQ_MSG;
            case 0x0014:
                return CLMSG_STOPEV_RPY_MSG;
            case 0x0015:
                return CLMSG_REPL_DATA_REQ_MSG;
            case 0x0016:
                return CLMSG_REPL_GWY_REQ_MSG;
            case 0x0017:
                return CLMSG_REPL_GWY_RPY_MSG;
            case 0x0018:
                return CLMSG_CLEAR_REQ_MSG;
            case 0x0019:
                return CLMSG_CLEAR_RPY_MSG;
            case 0x001a:
                return CLMSG_CCACHE_SZ_REQ_MSG;
            case 0x001b:
                return CLMSG_CCACHE_SZ_RPY_MSG;
            case 0x001c:
                return CLMSG_REPL_REMOVE_REQ_MSG;
            case 0x001d:
                return CLMSG_INVOKE_REQ_MSG;
            case 0x001e:
                return CLMSG_INVOKE_RPY_MSG;
            case 0x001f:
                return CLMSG_READMETA_REQ_MSG;
            case 0x0020:
                return CLMSG_UPDATEMETA_REQ_MSG;
            case 0x0021:
                return CLMSG_INVDONE_REQ_MSG;
            case 0x0022:
                return CLMSG_INVDONE_RPY_MSG;
            case 0x0023:
                return CLMSG_LOGIN_REQ_MSG;
            case 0x0024:
                return CLMSG_LOGIN_RPY_MSG;
            case 0x0025:
                return CLMSG_PUT_REQ_MSG;
            case 0x0026:
                return CLMSG_LOGOUT_REQ_MSG;
            case 0x0027:
                return CLMSG_LOGOUT_RPY_MSG;
            case 0x0028:
                return CLMSG_SMIDONE_REQ_MSG;
            case 0x0029:
                return CLMSG_SMIDONE_RPY_MSG;
            case 0x002B:
                return CLMSG_HOST_IP_REQ_MSG;
            case 0x002C:
                return CLMSG_HOST_IP_RPY_MSG;
            default:
                // Unknown values are logged at info level and return null, so callers must handle
                // null.
                LogManager.getLogger(MessageTypes.class.getName()).info("MESSAGE TYPE: " + messageType);
                return null;
        }
    }
}
