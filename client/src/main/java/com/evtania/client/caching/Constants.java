/*
 * Names the bootstrap property keys, the string values each key accepts, and the default values.
 * Every value is a String, so numeric settings such as intervals and attempt counts are text that
 * whoever reads the properties must parse. Enum-backed settings must be spelled exactly as listed
 * here, which is not always the enum constant's name. Several keys share the same value text, such
 * as "allow", so a value only has meaning together with its key. The defaults listed here match
 * the defaults that CreatePolicyBuilder assigns in its no-argument constructor.
 */
package com.evtania.client.caching;

/**
 * The following constant Strings can be used as the String key for an entry in the bootstrap properties when the covered class is created
 * Each entry explains what it does and also the valid String values (if any) for the covered class
 * All comments mentioning Java enums are referring to packaged enums found in the "com.evtania.client.caching" package
 */
public class Constants {
    private Constants() {
        // This class should not be instantiated
    }

    /**
     * Defines the GeoServer coherency policy for caches the created object.
     * The object can be recreated on this machine if it is evicted by GeoServer.
     * GeoServerCoherencyPolicy.Poll - Periodically checks if the object owned by GeoServer has been updated
     * GeoServerCoherencyPolicy.Notify - Sets an alert with GeoServer so the up-to-date version of the object is sent to this machine if it changes
     * GeoServerCoherencyPolicy.NoAutoRefresh - Once this machine creates the object, the version on this machine is always used.
     *      Greatly improves read performance since a version-check isn't needed
     * The default is NoAutoRefresh
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String GEOSERVER_COHERENCY_POLICY = "geos.coherency.policy";
    /**
     * Stands for GeoServerCoherencyPolicy.NoAutoRefresh, which is also the value
     * CreatePolicyBuilder starts with.
     */
    public static String GEOSERVER_COHERENCY_POLICY_NO = "no";
    /**
     * Stands for GeoServerCoherencyPolicy.Notify.
     */
    public static String GEOSERVER_COHERENCY_POLICY_NOTIFY = "notify";
    /**
     * Stands for GeoServerCoherencyPolicy.Poll, which re-checks at the interval given by
     * GEOSERVER_COHERENCY_POLICY_INTERVAL.
     */
    public static String GEOSERVER_COHERENCY_POLICY_POLL = "poll";

    /**
     * Defines the interval between GeoServer coherency checks managed by the user that are in-progress for this machine.
     * The default is 4 minutes
     * Valid Strings are uint values representing seconds
     */
    public static String GEOSERVER_COHERENCY_POLICY_INTERVAL = "geos.coherency.policy.interval";
    /**
     * This is text, not a number; CreatePolicyBuilder's own default for the same setting is
     * Duration.ofMinutes(4).
     */
    public static String GEOSERVER_COHERENCY_POLICY_INTERVAL_DEFAULT = "4";

    /**
     * Defines the GeoServer push policy for caches the created object.
     * GeoServerPushPolicy.AllowReplication - Push the object to other replicas. Only valid if GeoServerPullPolicy.AllowRemoteAcccess is set
     * GeoServerPushPolicy.Disabled - Never push the object to replicas.
     * Default is AllowReplication
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String GEOSERVER_PUSH_POLICY = "geos.push.policy";
    /**
     * Stands for GeoServerPushPolicy.AllowReplication, the builder default; the same "allow" text
     * is also a pull-policy value and a read-mode value.
     */
    public static String GEOSERVER_PUSH_POLICY_ALLOW = "allow";
    /**
     * Stands for GeoServerPushPolicy.Disabled; note the spelling "disabled", unlike the "disable"
     * used by the client cache option.
     */
    public static String GEOSERVER_PUSH_POLICY_DISABLED = "disabled";

    /**
     * Defines the GeoServer pull policy for caches the created object.
     * GeoServerPullPolicy.AllowRemoteAccess - Replicas can read the object from this store. If an object is created while this option is active, it cannot later be changed to disabled
     * GeoServerPullPolicy.Disable - Replicas cannot read the object
     * The default is AllowRemoteAccess
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String GEOSERVER_PULL_POLICY = "geos.pull.policy";
    /**
     * Stands for GeoServerPullPolicy.AllowRemoteAccess, the builder default.
     */
    public static String GEOSERVER_PULL_POLICY_ALLOW = "allow";
    /**
     * Stands for GeoServerPullPolicy.Disable, although the value text is "disabled".
     */
    public static String GEOSERVER_PULL_POLICY_DISABLED = "disabled";

    /**
     * Defines the GeoServer read mode for caches the created object.
     * GeoReadMode.None - Only read from this machine. Other than replication, other GeoServers are never used
     * GeoReadMode.RemoteOnly - Only read from remote GeoServers. Local object is never used
     * GeoReadMode.LocalAllowStale - Attempts to read from this machine. If not found, reads from a remote GeoServer.
     *      If this machine is replica this option behaves like GeoReadMode.None
     * GeoReadMode.LocalThrowOnStale - Attempts to read from this machine. If not found reads from a remote GeoServer AND updates this replica with the new object.
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String GEOSERVER_READ_MODE = "geos.read.mode";
    /**
     * Stands for GeoReadMode.None.
     */
    public static String GEOSERVER_READ_MODE_NONE = "none";
    /**
     * Stands for GeoReadMode.RemoteOnly; the value text is "remote", not the enum name.
     */
    public static String GEOSERVER_READ_MODE_REMOTE = "remote";
    /**
     * Stands for GeoReadMode.LocalThrowOnStale; the value text is "throw", not the enum name.
     */
    public static String GEOSERVER_READ_MODE_LOCAL_THROW_STALE = "throw";
    /**
     * Stands for GeoReadMode.LocalAllowStale; the value text "allow" is the same as the pull and
     * push allow values, so it must be read only in the context of GEOSERVER_READ_MODE.
     */
    public static String GEOSERVER_READ_MODE_LOCAL_ALLOW_STALE = "allow";

    /**
     * Defines the remote GeoServers this machine should be registered with. This will allow remote reads and replication of objects that allow such operations to this machine.
     * It can be any number of characters
     * The default is an empty String [don't register with any remote GeoServer]
     */
    public static String GEOS_REMOTE_STORE_NAMES = "geos.remote.store.names";
    public static String GEOS_REMOTE_STORE_NAMES_DEFAULT = "";

    /**
     * Defines the max number of attempts to register with other GeoServers that were supplied in the Constants.GEOS_REMOTE_STORE_NAMES bootstrap value.
     * Valid Strings are uint
     * The default is 20.
     */
    public static String GEOS_MAX_REGISTER_REMOTE_STORE_RETRY_ATTEMPTS = "geos.register.max.retries";
    /**
     * Together with the 500 ms retry interval, 20 attempts spread registration retries over
     * roughly 20 × 500 = 10,000 ms, not counting the time each attempt takes.
     */
    public static String GEOS_MAX_REGISTER_REMOTE_STORE_RETRY_ATTEMPTS_DEFAULT = "20";

    /**
     * Defines the interval between attempts to retry registration with remote stores
     * Valid Strings are uint values representing milliseconds
     * The default is 500 (corresponding to 0.5 seconds)
     */
    public static String GEOS_REGISTER_REMOTE_STORE_RETRY_INTERVAL = "geos.register.retry.interval";
    /**
     * This interval is in milliseconds, unlike most intervals here, which are in seconds; raising
     * it to 1000 with 20 attempts stretches the retry window to about 20 seconds.
     */
    public static String GEOS_REGISTER_REMOTE_STORE_RETRY_INTERVAL_DEFAULT = "500";

    /**
     * Defines the memory priority of the object.
     * PreemptionPriority.Normal - Best performance. Object may be evicted to other machines if cluster memory is oversubscribed.
     * PreemptionPriority.NotRemovable - Object may not be evicted to other machines if cluster memory is oversubscribed. This is most useful in conjunction with backing store options.
     * The default is Normal
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String MEMORY_PREEMPTION_PRIORITY = "mem.preemption.priority";
    /**
     * Stands for PreemptionPriority.NotRemovable; CachedObjectMetadataImpl reports this value for
     * objects whose server record does not allow LRU eviction.
     */
    public static String MEMORY_PREEMPTION_PRIORITY_NOTREMOVABLE = "notremovable";
    /**
     * Stands for PreemptionPriority.Normal, the builder default.
     */
    public static String MEMORY_PREEMPTION_PRIORITY_NORMAL = "normal";

    /**
     * Maximum lifetime of the object. 0 means the object will never timeout through what this client defines; it may still be removed if it is evicted to free up memory.
     * The default is 0 seconds.
     * Valid Strings are uint values representing seconds
     */
    public static String OBJECT_TIMEOUT = "object.timeout";
    /**
     * Matches CreatePolicyBuilder's default object timeout of Duration.ZERO.
     */
    public static String OBJECT_TIMEOUT_DEFAULT = "0";

    /**
     * Determines if the object will be marked as dirty (eligible for backing store interaction) or not.
     * The default is false
     * Valid Strings are "true" or "false"
     */
    public static String OBJECT_BACKING_STORE_OPTION = "object.backing.store.option";
    /**
     * This flag is separate from OBJECT_BACKING_STORE_MODE; by default the object is not marked
     * for backing store interaction.
     */
    public static String OBJECT_BACKING_STORE_OPTION_DEFAULT = "false";

    /**
     * Determines how the lifetime of the object (determined by Constants.OBJECT_TIMEOUT) is calculated
     * TimeoutType.Absolute - The object will delete itself Constants.OBJECT_TIMEOUT seconds after being created
     * TimeoutType.Sliding - The object will delete itself Constants.OBJECT_TIMEOUT seconds after being created or touched
     * TimeoutType.ResetOnTouch - The object will delete itself Constants.OBJECT_TIMEOUT seconds after being touched
     * If Constants.OBJECT_TIMEOUT is 0, the object will not be removed by this method of calculating life time
     * The default is TimeoutType.Absolute;
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String OBJECT_TIMEOUT_TYPE = "object.timeout.type";
    /**
     * Stands for TimeoutType.Absolute, the builder default; CachedObjectMetadataImpl decodes the
     * server's timeout type by enum ordinal, so the order of TimeoutType matters there, while
     * these strings do not.
     */
    public static String OBJECT_TIMEOUT_TYPE_ABSOLUTE = "absolute";
    /**
     * Stands for TimeoutType.Sliding.
     */
    public static String OBJECT_TIMEOUT_TYPE_SLIDING = "sliding";
    /**
     * Stands for TimeoutType.ResetOnTouch; the value text is "reset".
     */
    public static String OBJECT_TIMEOUT_TYPE_RESET = "reset";

    /**
     * The backing store mode for this particular key.
     * BackingStoreMode.None - The object is never eligible to be updated (or removed) from backing store
     * BackingStoreMode.RefreshAhead - Before a (non-expired) object read is finished, if the interval defined in Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL has elapsed, the object will be updated in back store.
     * If this client does not interact with the object for that amount of time, the object will not be updated
     * BackingStoreMode.WriteBehind - After an object update is finished this interval defined in Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL has elapsed, the object will be written to the backing store.
     * If more updates occur before this amount of time after the first update has elapsed, the object will not be written to the backing store
     * The default is BackingStoreMode.None
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String OBJECT_BACKING_STORE_MODE = "object.backing.store.mode";
    /**
     * Stands for BackingStoreMode.None, the builder default; under this mode the event interval
     * has no effect.
     */
    public static String OBJECT_BACKING_STORE_MODE_NONE = "none";
    /**
     * Stands for BackingStoreMode.RefreshAhead, which is driven by reads.
     */
    public static String OBJECT_BACKING_STORE_MODE_REFRESHAHEAD = "refreshahead";
    /**
     * Stands for BackingStoreMode.WriteBehind, which is timed from updates rather than reads.
     */
    public static String OBJECT_BACKING_STORE_MODE_WRITEBEHIND = "writebehind";

    /**
     * The interval necessary to elapse for the current object to trigger a refresh/write-behind backing store operation
     * The default is 4 minutes.
     * Valid Strings are uint values representing seconds
     */
    public static String OBJECT_BACKING_STORE_EVENT_INTERVAL = "object.backing.store.interval";
    /**
     * This is text, not a number; CreatePolicyBuilder's own default for the backing store event
     * interval is Duration.ofMinutes(4).
     */
    public static String OBJECT_BACKING_STORE_EVENT_INTERVAL_DEFAULT = "4";

    /**
     * There are 2 things that can be used to set the object cache class:
     * 1 - set this property to be the fully qualified name (including package name) of the client cache class
     * 2 - set this property to be a class derived from the ClientCache class
     * The default is the built-in SDK class that this property references
     * Valid Strings are the fully qualified name (including package) of the class to use
     */
    public static String OBJECT_CLIENT_CACHE_CLASS = "object.client.cache.class";
    /**
     * Names ClientCacheImpl, which is package-private, takes a weight limit and a
     * ClientCacheEntryWeigher, and turns itself off when the limit is zero.
     */
    public static String OBJECT_CLIENT_CACHE_CLASS_DEFAULT = "com.evtania.client.caching.ClientCacheImpl";

    /**
     * There are 2 things that can be used to set the object cache ClientCacheEntry weigher class:
     * 1 - set this property to be the fully qualified name (including package name) of the an object deriving from the ClientCacheEntryWeigher class
     * 2 - set this property to be an instance of a class deriving from the ClientCacheEntryWeigher class
     * Valid Strings are the fully qualified name (including package) of the class to use
     */
    public static String OBJECT_CLIENT_CACHE_WEIGHER_CLASS = "object.client.cache.weigher.class";

    /**
     * There are 2 ways to set the serialization-related CacheSerializer:
     * 1 - Supply this bootstrap property with a full fully qualified class path [include package] of the class that can be instantiated
     * 2 - Set this bootstrap property to actually be an instance of the class that can be used
     * The default is CacheKeySerializer (if the bootstrap property is specified for the key) or CacheValueSerializer (if the bootstrap property is specified for the value)
     */
    public static String OBJECT_SERIALIZER_CLASS = "object.serializer.class";

    /**
     * There are 2 ways to set the serialization-related CacheDeserializer:
     * 1 - Supply this bootstrap property with a full fully qualified class path [include package] of the class that can be instantiated
     * 2 - Set this bootstrap property to actually be an instance of the class that can be used
     * The default is CacheKeyDeserializer (if the bootstrap property is specified for the key) or CacheValueDeserializer (if the bootstrap property is specified for the value)
     */
    public static String OBJECT_DESERIALIZER_CLASS = "object.deserializer.class";

    /**
     * Determines the size of the client cache in terms of the weigher used to weigh items
     * The default is 100,000
     * Valid Strings are uint values
     */
    public static String OBJECT_CLIENT_CACHE_SIZE = "object.client.cache.size";
    /**
     * ClientCacheImpl hands its limit to Guava's maximumWeight, so the units come from the
     * weigher: with a weigher that returns 1 per entry this means 100,000 entries, and with one
     * that returns byte sizes it means about 100,000 bytes.
     */
    public static String OBJECT_CLIENT_CACHE_SIZE_DEFAULT = "100000";

    /**
     * Determines the way the client cache is used:
     * ClientCacheOptions.DeepCopy - Operates as a deep copy of cached data. If dealing with mutable objects this is safer but slower.
     * ClientCacheOptions.Reference - Operates as a reference to the object. If dealing with mutable objects this is faster but less safe.
     * ClientCacheOptions.Disable - Always reads and writes to the StoreEntry
     * The default is ClientCacheOptions.Reference
     * Valid Strings for the corresponding java enum are shown below
     */
    public static String OBJECT_CLIENT_CACHE_OPTION = "object.client.cache.option";
    /**
     * These three values must stay identical to the cases in ClientCacheOptions.fromString, which
     * throws IllegalStateException on any other text, including differences in case.
     */
    public static String OBJECT_CLIENT_CACHE_OPTION_REFERENCE = "reference";
    /**
     * Parsed by fromString to ClientCacheOptions.DeepCopy.
     */
    public static String OBJECT_CLIENT_CACHE_OPTION_DEEPCOPY = "deepcopy";
    /**
     * Spelled "disable", which fromString maps to ClientCacheOptions.Disable.
     */
    public static String OBJECT_CLIENT_CACHE_OPTION_DISABLED = "disable";

    /**
     * Determines how often the client checks to see if new versions of the object arrived from back store when the object benefited from a client-side cache hit
     * The default is 0 seconds [always check]
     * Valid Strings are uint values representing seconds
     */
    public static String OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL = "object.client.cache.coherency.interval";
    /**
     * The value is whole seconds; for example, 30 lets a cache hit skip the version check for up
     * to 30 seconds.
     */
    public static String OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL_DEFAULT = "0";

    /**
     * Maximum number of attempts to wait for a response from any GeoServer.
     * The default is 2400, which corresponds to 2400*10=24,000 ms = 24 seconds
     * Valid Strings are uint values
     */
    public static String OBJECT_MAX_READ_THROUGH_ATTEMPTS = "object.max.read.through.attempts";
    /**
     * The total wait is the number of attempts times OBJECT_READ_THROUGH_RETRY_INTERVAL; keeping
     * 2400 attempts with a 20 ms interval doubles the wait to 48 seconds.
     */
    public static String OBJECT_MAX_READ_THROUGH_ATTEMPTS_DEFAULT = "2400";

    /**
     * Time in milliseconds to read an intermediate result/response. If this time elapses, no records have been read off the network buffer, and the total
     * number of read attempts has been elapsed, the operation returns to the user as a Status.RemoteUnreachable
     * The default is 10 (milliseconds)
     * Valid Strings are uint values representing milliseconds
     */
    public static String OBJECT_READ_THROUGH_RETRY_INTERVAL = "object.read.through.interval";
    /**
     * Lowering this to 5 ms with 2400 attempts halves the maximum wait to 12 seconds.
     */
    public static String OBJECT_READ_THROUGH_RETRY_INTERVAL_DEFAULT = "10";
}
