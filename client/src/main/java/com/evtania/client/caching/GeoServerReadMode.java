package com.evtania.client.caching;

/**
 * Describes the data load mode utilized on the local state server when attempting to access the geo cache.
 *
 */
public enum GeoServerReadMode {
    /**
     * Indicates that the local state server is not permitted to read objects from the geo cache.
     */
    None,

    /**
     * Indicates that the local state server is permitted to read objects from the geo cache if they are stored on a remote state server.
     */
    Remote,

    /**
     * Indicates that the local state server will attempt to read objects from the geo cache stored on the local state server. If the object is stale, it will be pulled from its origin.
     */
    LocalThrowOnStaleData,

    /**
     * Indicates that the local state server will attempt to read objects from the geo cache stored on the local state server. If the object is stale or does not exist, it will be pulled from its origin.
     */
    LocalAllowStaleData;

    /**
     * Token mapping is "none", "remote", "throw" for LocalThrowOnStaleData and "allow" for
     * LocalAllowStaleData. Matching is case-sensitive. Other text throws IllegalStateException,
     * and null throws NullPointerException.
     */
    public static GeoServerReadMode fromString(String value) {
        switch (value) {
            case "none":
                return None;
            case "remote":
                return Remote;
            case "throw":
                return LocalThrowOnStaleData;
            case "allow":
                return LocalAllowStaleData;
        }

        throw new IllegalStateException("Unexpected GeoServerReadMode value: " + value);
    }
}
