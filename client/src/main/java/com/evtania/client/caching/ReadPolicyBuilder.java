package com.evtania.client.caching;

import java.time.Duration;

/**
 * Builder for read policies.
 */
public class ReadPolicyBuilder {
    /**
     * Built once during class initialization from the defaults below. defaultPolicy() returns this
     * same instance every time. The field is static and non-final, so code in this package can
     * replace it.
     */
    static ReadPolicy _defaultReadPolicy = new ReadPolicyBuilder().build();

    GeoServerPushPolicy _geoserverPushPolicy             = GeoServerPushPolicy.AllowReplication;
    @SuppressWarnings("WeakerAccess")
    GeoServerPullPolicy _geoserverPullPolicy             = GeoServerPullPolicy.AllowRemoteAccess;
    GeoServerCoherencyPolicy _geoServerCoherencyPolicy   = GeoServerCoherencyPolicy.NoAutoRefresh;
    /**
     * The default is four minutes, the same as ReadPolicy's own field default.
     */
    Duration _geoserverCoherencyInterval                 = Duration.ofMinutes(4);
    GeoServerReadMode _geoserverReadMode                 = GeoServerReadMode.None;
    boolean _readMetadata                                 = false;

    @SuppressWarnings("WeakerAccess")
    GeoServerPushPolicy getGeoserverPushPolicy() {
        return _geoserverPushPolicy;
    }

    @SuppressWarnings("WeakerAccess")
    GeoServerPullPolicy getGeoserverPullPolicy() {
        return _geoserverPullPolicy;
    }

    @SuppressWarnings("WeakerAccess")
    GeoServerCoherencyPolicy getGeoServerCoherencyPolicy() {
        return _geoServerCoherencyPolicy;
    }

    @SuppressWarnings("WeakerAccess")
    Duration getGeoServerCoherencyInterval() {
        return _geoserverCoherencyInterval;
    }

    @SuppressWarnings("WeakerAccess")
    GeoServerReadMode getGeoserverReadMode() {
        return _geoserverReadMode;
    }

    /**
     * (Geo-Server) Sets the specified geo-server push type.
     * @param policy the push policy type.
     * @return this builder
     */
    public ReadPolicyBuilder setGeoserverPushPolicy(GeoServerPushPolicy policy) {
        // There is no null check; null passes through build() into the policy. The same holds for
        // every setter here.
        _geoserverPushPolicy = policy;
        return this;
    }

    /**
     * (Geo-Server) Sets the specified geo-server pull type.
     * @param policy the pull policy type.
     * @return this builder
     */
    public ReadPolicyBuilder setGeoserverPullPolicy(GeoServerPullPolicy policy) {
        _geoserverPullPolicy = policy;
        return this;
    }

    /**
     * (Geo-Server) Sets the specified geo-server coherency policy.
     * @param geoServerCoherencyPolicy the coherency policy type.
     * @return this builder
     */
    public ReadPolicyBuilder setGeoServerCoherencyPolicy(
            GeoServerCoherencyPolicy geoServerCoherencyPolicy) {
        _geoServerCoherencyPolicy = geoServerCoherencyPolicy;
        return this;
    }

    /**
     * (Geo-Server) Sets the specified geo-server coherency interval.
     * @param refreshInterval the coherency interval.
     * @return this builder
     */
    public ReadPolicyBuilder setGeoServerCoherencyInterval(Duration refreshInterval) {
        _geoserverCoherencyInterval = refreshInterval;
        return this;
    }

    /**
     * (Geo-Server) Sets the specified geo-server read mode.
     * @param geoserverReadMode      the geo-server read mode for a read operation
     * @return this builder
     */
    public ReadPolicyBuilder setGeoserverReadMode(GeoServerReadMode geoserverReadMode) {
        _geoserverReadMode = geoserverReadMode;
        return this;
    }

    /**
     * Each call creates a new ReadPolicy from the current settings, so one builder can produce
     * several policies.
     */
    public ReadPolicy build()
    {
        return new ReadPolicy(this);
    }

    /**
     * Default read policy.
     * @return The default ReadPolicy.
     */
    public static ReadPolicy defaultPolicy() {
        // This is a shared instance, not a copy; every caller gets the same object.
        return _defaultReadPolicy;
    }
}
