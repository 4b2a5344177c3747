package com.evtania.client.caching;

/**
 * Describes the different coherency policies for GeoServers.
 *
 */
public enum GeoServerCoherencyPolicy {
    /**
     * The GeoServer should never refresh its contents automatically.
     */
    NoAutoRefresh(0),

    /**
     * The GeoServer should refresh its contents automatically using poll.
     */
    Poll(1),

    /**
     * The GeoServer should refresh its contents automatically using notifications.
     */
    Notify(2);

    private int _value;

    private GeoServerCoherencyPolicy(int value) {
        _value = value;
    }

    /**
     * Only the exact lowercase tokens "no", "poll" and "notify" parse. Other text throws
     * IllegalStateException, and null throws NullPointerException from the string switch.
     */
    public static GeoServerCoherencyPolicy fromString(String policy) {
        switch (policy) {
            case "no":
                return NoAutoRefresh;
            case "poll":
                return Poll;
            case "notify":
                return Notify;
        }
        throw new IllegalStateException("Unexpected GeoServerCoherencyPolicy value: " + policy);
    }

}
