package com.evtania.client.caching;

/**
 * Specifies the pull policy for a ScaleOut GeoServer.
 *
 */
public enum GeoServerPullPolicy {
    /**
     * The ScaleOut GeoServer will not support any pull operations.
     */
    Disabled((byte) 0),

    /**
     * The ScaleOut GeoServer will allow remote clients to initiate geo pull operations on this server.
     */
    AllowRemoteAccess((byte) 1);

    final byte _value;
    private GeoServerPullPolicy(byte value){
        this._value = value;
    }

    /**
     * Returns the byte given to the constant: 0 for Disabled, 1 for AllowRemoteAccess.
     */
    public byte get() {
        return _value;
    }

    /**
     * Only the exact lowercase tokens "disabled" and "allow" parse. Other text throws
     * IllegalStateException; null throws NullPointerException.
     */
    public static GeoServerPullPolicy fromString(String value) {
        switch (value) {
            case "disabled":
                return Disabled;
            case "allow":
                return AllowRemoteAccess;
        }
        throw new IllegalStateException("Unexpected GeoServerPullPolicy value: " + value);
    }
}
