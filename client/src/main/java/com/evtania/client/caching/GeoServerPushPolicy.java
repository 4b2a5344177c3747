package com.evtania.client.caching;

/**
 * Specifies the push policy for a ScaleOut GeoServer.
 *
 */
public enum GeoServerPushPolicy {
    /**
     * The ScaleOut GeoServer will not support any push operations.
     */
    Disabled((byte) 0),

    /**
     * The ScaleOut GeoServer will allow remote clients to initiate geo push operations on this server.
     */
    AllowReplication((byte) 1);

    final byte _value;
    private GeoServerPushPolicy(byte value){
        this._value = value;
    }

    /**
     * Returns the byte given to the constant: 0 for Disabled, 1 for AllowReplication.
     */
    public byte get() {
        return _value;
    }

    /**
     * Only the exact lowercase tokens "disabled" and "allow" parse. Other text throws
     * IllegalStateException; null throws NullPointerException.
     */
    public static GeoServerPushPolicy fromString(String value) {
        switch (value) {
            case "disabled":
                return Disabled;
            case "allow":
                return AllowReplication;
        }
        throw new IllegalStateException("Unexpected GeoServerPushPolicy value: " + value);
    }

}
