/*
 * Two preemption priorities, each carrying a byte code that get returns; fromString maps lowercase
 * text to a constant.
 */
package com.evtania.client.caching;

public enum PreemptionPriority {
    NotRemovable((byte) 0),
    Normal((byte) 1);

    final byte _value;

    PreemptionPriority(byte priority) {
        _value = priority;
    }

    public byte get() {
        return _value;
    }

    /**
     * Matching is exact and case-sensitive, so "Normal" throws IllegalStateException; a null str
     * throws NullPointerException from the string switch.
     */
    public static PreemptionPriority fromString(String str) {
        switch (str) {
            case "notremovable":
                return NotRemovable;
            case "normal":
                return Normal;
            default:
                throw new IllegalStateException("Unexpected PreemptionPriority value: " + str);
        }
    }
}
