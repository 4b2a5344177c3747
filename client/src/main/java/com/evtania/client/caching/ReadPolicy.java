package com.evtania.client.caching;

import java.time.Duration;

/**
 * Read policy specifying cache object behavior for read operations.
 */
@SuppressWarnings("UnusedDeclaration")
public class ReadPolicy {
    private GeoServerPushPolicy _geoserverPushPolicy = GeoServerPushPolicy.AllowReplication;
    private GeoServerPullPolicy _geoserverPullPolicy = GeoServerPullPolicy.AllowRemoteAccess;
    private GeoServerCoherencyPolicy _geoServerCoherencyPolicy = GeoServerCoherencyPolicy.NoAutoRefresh;
    /**
     * These defaults match a fresh ReadPolicyBuilder; change both together.
     */
    private Duration _geoserverCoherencyInterval = Duration.ofMinutes(4);
    private GeoServerReadMode _geoserverReadMode = GeoServerReadMode.None;

    /**
     * This keeps the field defaults above, which equal those of a fresh builder.
     */
    @SuppressWarnings("WeakerAccess")
    private ReadPolicy() {
        //Empty
    }

    /**
     * Every setting is copied, so builder changes made after build() do not affect this policy.
     * Nulls set on the builder are copied as they are. The builder's _readMetadata is not carried
     * over.
     */
    ReadPolicy(ReadPolicyBuilder builder) {
        _geoserverPushPolicy = builder.getGeoserverPushPolicy();
        _geoserverPullPolicy = builder.getGeoserverPullPolicy();
        _geoServerCoherencyPolicy = builder.getGeoServerCoherencyPolicy();
        _geoserverCoherencyInterval = builder.getGeoServerCoherencyInterval();
        _geoserverReadMode = builder.getGeoserverReadMode();
    }

    /**
     * Retrieve the geoserver push policy.
     * @return the push policy
     */
    public GeoServerPushPolicy getGeoServerPushPolicy() {
        return _geoserverPushPolicy;
    }

    /**
     * Retrieve the geoserver pull policy.
     * @return the pull policy
     */
    public GeoServerPullPolicy getGeoServerPullPolicy() {
        return _geoserverPullPolicy;
    }

    /**
     * Retrieve the geoserver coherency policy.
     * @return the coherency policy
     */
    public GeoServerCoherencyPolicy getGeoServerCoherencyPolicy() {
        return _geoServerCoherencyPolicy;
    }

    /**
     * Retrieve the geoserver coherency interval.
     * @return the coherency interval
     */
    public Duration getGeoServerCoherencyInterval() {
        return _geoserverCoherencyInterval;
    }

    /**
     * Retrieve the geoserver read mode.
     * @return the read mode
     */
    public GeoServerReadMode getGeoServerReadMode() {
        return _geoserverReadMode;
    }
}
