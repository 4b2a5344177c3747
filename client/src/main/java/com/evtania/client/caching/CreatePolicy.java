/*
 * Holds the creation options for a cached object and never changes once built. The only working
 * constructor copies every value from a CreatePolicyBuilder, so a policy is a snapshot: setter
 * calls on the builder after build() do not affect policies that were already built. Because the
 * builder's setters reject null and its constructors start from non-null values, every field holds
 * a non-null enum or Duration.
 */
package com.evtania.client.caching;

import java.time.Duration;

/**
 * A CreatePolicy contains all options that can be set when an object is created
 * It can either be created directly through the constructor or built using CreatePolicyBuilder
 * All getters correspond to a valid bootstrap-key/value combination. If a CreatePolicy doesn't explicitly define an option, that option will be set to the default values.
 */
public class CreatePolicy {
    /**
     * Decides how this machine's copy is kept current with GeoServer; used together with the
     * coherency interval below.
     */
    private final GeoServerCoherencyPolicy _geoServerCoherencyPolicy;
    /**
     * The time between coherency checks; the builder default is four minutes.
     */
    private final Duration _geoServerCoherencyInterval;
    private final GeoServerPullPolicy _geoPullPolicy;
    private final GeoServerPushPolicy _geoPushPolicy;
    private final PreemptionPriority _preemptionPriority;
    /**
     * Zero means this client applies no timeout; the object can still be removed to free memory.
     */
    private final Duration _objectTimeout;
    /**
     * Decides whether the timeout counts from creation, from the last touch, or from either one;
     * it has no effect when the timeout is zero.
     */
    private final TimeoutType _timeoutType;
    private final BackingStoreMode _backingStoreMode;
    /**
     * The time that must pass before a refresh-ahead or write-behind backing store operation; it
     * has no effect when the mode is None.
     */
    private final Duration _backingStoreEventInterval;

    /**
     * Throws if it is ever reached, so instances only come from the builder constructor.
     */
    private CreatePolicy()
    {
        // This should not be instantiated
        throw new IllegalArgumentException();
    }

    /**
     * A null builder fails with NullPointerException on the first getter call. For example,
     * setObjectTimeout(Duration.ofMinutes(5)).build() followed by
     * setObjectTimeout(Duration.ofMinutes(10)) still leaves the first policy at 5 minutes.
     */
    public CreatePolicy(CreatePolicyBuilder builder) {
        _geoServerCoherencyPolicy = builder.getGeoServerCoherencyPolicy();
        _geoServerCoherencyInterval = builder.getGeoServerCoherencyInterval();
        _geoPullPolicy = builder.getGeoServerPullPolicy();
        _geoPushPolicy = builder.getGeoServerPushPolicy();
        _preemptionPriority = builder.getPreemptionPriority();
        _objectTimeout = builder.getObjectTimeout();
        _timeoutType = builder.getTimeoutType();
        _backingStoreMode = builder.getBackingStoreMode();
        _backingStoreEventInterval = builder.getBackingStoreEventInterval();
    }

    /**
     * Returns the value of the get coherency policy attribute represented by Constants.GEOSERVER_COHERENCY_POLICY
     */
    public GeoServerCoherencyPolicy getGeoServerCoherencyPolicy() { return _geoServerCoherencyPolicy; }
    /**
     * Returns the value of the get coherency interval attribute represented by Constants.GEOSERVER_COHERENCY_POLICY_INTERVAL
     */
    public Duration getGeoServerCoherencyInterval() { return _geoServerCoherencyInterval; }
    /**
     * Returns the value of the geo server pull policy attribute represented by Constants.GEOSERVER_PULL_POLICY
     */
    public GeoServerPullPolicy getGeoServerPullPolicy() { return _geoPullPolicy; }
    /**
     * Returns the value of the geo server push policy attribute represented by Constants.GEOSERVER_PUSH_POLICY
     */
    public GeoServerPushPolicy getGeoServerPushPolicy() { return _geoPushPolicy; }
    /**
     * Returns the value of the memory preemption priority attribute represented by Constants.MEMORY_PREEMPTION_PRIORITY
     */
    public PreemptionPriority getPreemptionPriority() { return _preemptionPriority; }
    /**
     * Returns the value of the object timeout attribute represented by Constants.OBJECT_TIMEOUT
     */
    public Duration getObjectTimeout() { return _objectTimeout; }
    /**
     * Returns the value of the timeout type attribute represented by Constants.OBJECT_TIMEOUT_TYPE
     */
    public TimeoutType getTimeoutType() { return _timeoutType; }
    /**
     * Returns the value of the backing store mode type attribute represented by Constants.OBJECT_BACKING_STORE_MODE
     */
    public BackingStoreMode getBackingStoreMode() { return _backingStoreMode; }
    /**
     * Returns the value of the backing store event interval type attribute represented by Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL
     */
    public Duration getBackingStoreEventInterval() { return _backingStoreEventInterval; }
}
