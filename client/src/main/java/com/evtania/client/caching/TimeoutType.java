package com.evtania.client.caching;

/**
 * Update policy specifying how object timeouts must be implemented.
 */
public enum TimeoutType {
    /**
     * Sliding timeout (timeout based on last object access)
     */
    Sliding((byte)0),

    /**
     * Absolute timeout (timeout based on object insertion time)
     */
    Absolute((byte)1),

    /**
     * Resets the timeout period upon updating the object
     */
    ResetOnUpdate((byte)2);

    /**
     * The byte code for this value: Sliding 0, Absolute 1, ResetOnUpdate 2.
     */
    public byte get() {
        return _value;
    }

    final byte _value;

    TimeoutType(byte value) {
        _value = value;
    }

    /**
     * Only "sliding", "absolute" and "reset" match exactly; ResetOnUpdate parses from "reset".
     * Other text throws IllegalStateException, and null throws NullPointerException.
     */
    public static TimeoutType fromString(String str)
    {
        switch (str) {
            case "sliding":
                return Sliding;
            case "absolute":
                return Absolute;
            case "reset":
                return ResetOnUpdate;
            default:
                throw new IllegalStateException("Unexpected TimeoutType value: " + str);
        }
    }
}
