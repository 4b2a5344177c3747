/*
 * Mutable builder for CreatePolicy. It starts either from fixed defaults or from an existing
 * policy, and each setter rejects null with IllegalArgumentException and returns this for
 * chaining. build() hands the builder to CreatePolicy, which reads the package-private getters at
 * the end of the class. A builder can be reused, because each build() takes a fresh snapshot of
 * the current values.
 */
package com.evtania.client.caching;

import java.time.Duration;

/**
 * A CreatePolicyBuilder can/should be used to define all desired properties of a CreatePolicy object.
 * This abstraction allows defaulting when properties are not recognized in the builder.
 * It is possible to create a CreatePolicyBuilder using an existing CreatePolicy
 */
public class CreatePolicyBuilder {
    private GeoServerCoherencyPolicy _geoServerCoherencyPolicy;
    private Duration _geoServerCoherencyInterval;
    private GeoServerPullPolicy _geoPullPolicy;
    private GeoServerPushPolicy _geoPushPolicy;
    private PreemptionPriority _preemptionPriority;
    private Duration _objectTimeout;
    private TimeoutType _timeoutType;
    private BackingStoreMode _backingStoreMode;
    private Duration _backingStoreEventInterval;

    /**
     * A policy holding every default; package-private, so code in this package can read it without
     * building its own.
     */
    static CreatePolicy _defaultCreatePolicy;

    /**
     * Runs once when the class loads; building here also loads CreatePolicy.
     */
    static
    {
        // Built through the default constructor, so it holds exactly the defaults listed there.
        _defaultCreatePolicy = new CreatePolicyBuilder().build();
    }

    /**
     * Creates an empty builder object
     * It will be GeoServerCoherencyPolicy.NoAutoRefresh (and an interval of Duration.ofMinutes(4)), GeoServerPullPolicy.AllowRemoteAccess, GeoServerPushPolicy.AllowReplication,
     * PreemptionPriority.Normal, a timeout of Duration.ZERO, TimeoutType.Absolute, BackingStoreMode.None, and Duration.ofMinutes(4) when calling build()
     */
    public CreatePolicyBuilder() {
        // These defaults match the defaults documented in Constants; for example, Duration.ZERO
        // for the object timeout matches OBJECT_TIMEOUT_DEFAULT "0".
        _geoServerCoherencyPolicy = GeoServerCoherencyPolicy.NoAutoRefresh;
        _geoServerCoherencyInterval = Duration.ofMinutes(4);
        _geoPullPolicy = GeoServerPullPolicy.AllowRemoteAccess;
        _geoPushPolicy = GeoServerPushPolicy.AllowReplication;
        _preemptionPriority = PreemptionPriority.Normal;
        _objectTimeout = Duration.ZERO;
        _timeoutType = TimeoutType.Absolute;
        _backingStoreMode = BackingStoreMode.None;
        // Both intervals default to four minutes, and each can be changed without affecting the
        // other.
        _backingStoreEventInterval = Duration.ofMinutes(4);
    }

    /**
     * Creates a builder that matches the supplied bootstrapPolicy
     */
    public CreatePolicyBuilder(CreatePolicy bootstrapPolicy) {
        // A null bootstrapPolicy throws NullPointerException here; the values are copied, so later
        // setter calls never alter the source policy.
        _geoServerCoherencyPolicy = bootstrapPolicy.getGeoServerCoherencyPolicy();
        _geoServerCoherencyInterval = bootstrapPolicy.getGeoServerCoherencyInterval();
        _geoPullPolicy = bootstrapPolicy.getGeoServerPullPolicy();
        _geoPushPolicy = bootstrapPolicy.getGeoServerPushPolicy();
        _preemptionPriority = bootstrapPolicy.getPreemptionPriority();
        _objectTimeout = bootstrapPolicy.getObjectTimeout();
        _timeoutType = bootstrapPolicy.getTimeoutType();
        _backingStoreMode = bootstrapPolicy.getBackingStoreMode();
        _backingStoreEventInterval = bootstrapPolicy.getBackingStoreEventInterval();
    }

    /**
     * Sets the GeoServer coherency policy attribute of this CreatePolicyBuilder object [backed by java enum GeoServerCoherencyPolicy]
     * This is what Constants.GEOSERVER_COHERENCY_POLICY controls
     */
    public CreatePolicyBuilder setGeoServerCoherencyPolicy(GeoServerCoherencyPolicy policy) {
        // Every setter checks before it assigns, so a rejected call leaves the previous value in
        // place and every policy from build() holds non-null values.
        if (policy == null)
            throw new IllegalArgumentException("GeoServerCoherency policy was null. Supply valid argument.");
        _geoServerCoherencyPolicy = policy;
        // Returning this allows chained calls such as new
        // CreatePolicyBuilder().setObjectTimeout(d).build().
        return this;
    }

    /**
     * Sets the GeoServer coherency interval attribute of this CreatePolicyBuilder object
     * This is what Constants.GEOSERVER_COHERENCY_POLICY_INTERVAL controls
     */
    public CreatePolicyBuilder setGeoServerCoherencyInterval(Duration interval) {
        // Only null is rejected; a zero or negative Duration is stored as given.
        if (interval == null)
            throw new IllegalArgumentException("GeoServerCoherency policy was null. Supply valid argument.");
        _geoServerCoherencyInterval = interval;
        return this;
    }

    /**
     * Sets the GeoServer pull policy attribute of this CreatePolicyBuilder object [backed by java enum GeoServerPullPolicy]
     * This is what Constants.GEOSERVER_PULL_POLICY controls
     */
    public CreatePolicyBuilder setGeoServerPullPolicy(GeoServerPullPolicy policy) {
        if (policy == null)
            throw new IllegalArgumentException("GeoServerPullPolicy policy was null. Supply valid argument.");
        _geoPullPolicy = policy;
        return this;
    }

    /**
     * Sets the GeoServer push policy attribute of this CreatePolicyBuilder object [backed by java enum GeoServerPushPolicy]
     * This is what Constants.GEOSERVER_PUSH_POLICY controls
     */
    public CreatePolicyBuilder setGeoServerPushPolicy(GeoServerPushPolicy policy) {
        // Push and pull are stored independently; this setter does not compare AllowReplication
        // against the pull policy.
        if (policy == null)
            throw new IllegalArgumentException("GeoServerPushPolicy policy was null. Supply valid argument.");
        _geoPushPolicy = policy;
        return this;
    }

    /**
     * Sets the memory preemption priority attribute of this CreatePolicyBuilder object [backed by java enum PreemptionPriority]
     * This is what Constants.MEMORY_PREEMPTION_PRIORITY controls
     */
    public CreatePolicyBuilder setPreemptionPriority(PreemptionPriority priority) {
        if (priority == null)
            throw new IllegalArgumentException("PreemptionPriority policy was null. Supply valid argument.");
        // Stored as given; CachedObjectMetadataImpl later reports the stored priority as Normal or
        // NotRemovable, based on the server's LRU flag.
        _preemptionPriority = priority;
        return this;
    }

    /**
     * Sets the object timeout attribute of this CreatePolicyBuilder object
     * This is what Constants.OBJECT_TIMEOUT controls
     */
    public CreatePolicyBuilder setObjectTimeout(Duration objectTimeout) {
        // Zero leaves the object without a client-defined timeout; as with the other setters, only
        // null is rejected.
        if (objectTimeout == null)
            throw new IllegalArgumentException("ObjectTimeout policy was null. Supply valid argument.");
        _objectTimeout = objectTimeout;
        return this;
    }

    /**
     * Sets the timeout type attribute of this CreatePolicyBuilder object [backed by java enum TimeoutType]
     * This is what Constants.OBJECT_TIMEOUT_TYPE controls
     */
    public CreatePolicyBuilder setObjectTimeoutType(TimeoutType timeoutType) {
        if (timeoutType == null)
            throw new IllegalArgumentException("TimeoutType policy was null. Supply valid argument.");
        // The type only matters when the object timeout is not zero.
        _timeoutType = timeoutType;
        return this;
    }

    /**
     * Sets the backing store mode attribute of this CreatePolicyBuilder object [backed by java enum BackingStoreMode]
     * This is what Constants.OBJECT_BACKING_STORE_MODE controls
     */
    public CreatePolicyBuilder setBackingStoreMode(BackingStoreMode mode) {
        // With mode None the event interval has no effect, but it is still kept and passed through
        // to the policy.
        if (mode == null)
            throw new IllegalArgumentException("TimeoutType policy was null. Supply valid argument.");
        _backingStoreMode = mode;
        return this;
    }

    /**
     * Sets the backing store event interval attribute of this CreatePolicyBuilder object
     * This is what Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL controls
     */
    public CreatePolicyBuilder setBackingStoreEventInterval(Duration interval) {
        // Like the other Durations, zero and negative intervals pass through without a check.
        if (interval == null)
            throw new IllegalArgumentException("ObjectTimeout policy was null. Supply valid argument.");
        _backingStoreEventInterval = interval;
        return this;
    }

    /**
     * Creates a new CreatePolicy object with ALL attributes that were set using the various setters in this CreatePolicyBuilder object
     */
    public CreatePolicy build() {
        // Each call creates a new, independent policy; for example, build(), then
        // setBackingStoreMode(BackingStoreMode.WriteBehind), then build() again gives two policies
        // that differ only in mode.
        return new CreatePolicy(this);
    }

    /**
     * Package-private getters read by the CreatePolicy constructor; they return the builder's
     * current values at the moment of the call, not a snapshot.
     */
    GeoServerCoherencyPolicy getGeoServerCoherencyPolicy() {
        return _geoServerCoherencyPolicy;
    }
    Duration getGeoServerCoherencyInterval() {
        return _geoServerCoherencyInterval;
    }
    GeoServerPullPolicy getGeoServerPullPolicy() {
        return _geoPullPolicy;
    }
    GeoServerPushPolicy getGeoServerPushPolicy() {
        return _geoPushPolicy;
    }
    PreemptionPriority getPreemptionPriority() {
        return _preemptionPriority;
    }
    Duration getObjectTimeout() {
        return _objectTimeout;
    }
    TimeoutType getTimeoutType() {
        return _timeoutType;
    }
    BackingStoreMode getBackingStoreMode() {
        return _backingStoreMode;
    }
    Duration getBackingStoreEventInterval() {
        return _backingStoreEventInterval;
    }
}
