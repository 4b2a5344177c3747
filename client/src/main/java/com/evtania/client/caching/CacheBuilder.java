/*
 * Collects the settings for one grid cache and turns them into the objects a cache needs. Callers
 * chain the fluent setters, then call build(), which fills in default value serializers and a
 * size-based weigher, packs the geo, timeout, backing-store and preemption settings into a
 * CreatePolicy and a ReadPolicy, and passes the builder itself to CacheImpl, which reads
 * everything back through the getters. When a Properties object was given, build() first reloads
 * every setting from it, so values set through fluent calls are replaced by property values or
 * their defaults. Each build() call repeats this whole sequence.
 */
package com.evtania.client.caching;

import com.evtania.client.GridConnection;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * K is the key type, which the chosen constructor either maps to a built-in encoder or pairs with
 * a caller-supplied one; V is the value type, converted by the serializer pair.
 */
public class CacheBuilder<K,V> {
	
	private final GridConnection _connection;
	private final String _name;
	private final Properties _properties;
	
	/**
	 * Held with a wildcard so that the encoders picked by key class can be stored; getKeyEncoder
	 * casts it back to KeyEncoder<K> without a check, relying on the encoder having been chosen to
	 * match _keyClass.
	 */
	private KeyEncoder<?> _keyEncoder;
	/**
	 * Both stay null until customSerialization or build() sets them; build() supplies
	 * CacheValueSerializer and CacheValueDeserializer when they are still null.
	 */
	private CacheSerializer<V> _serializer = null;
	private CacheDeserializer<V> _deserializer = null;
	
	/**
	 * These defaults apply only when no Properties object is given; otherwise loadFromProperties
	 * replaces each one.
	 */
	private GeoServerCoherencyPolicy _geoServerCoherencyPolicy = GeoServerCoherencyPolicy.NoAutoRefresh;
	private Duration _geoServerCoherencyInterval = Duration.ofMinutes(4);
	private GeoServerPullPolicy _geoPullPolicy = GeoServerPullPolicy.AllowRemoteAccess;
	private GeoServerPushPolicy _geoPushPolicy = GeoServerPushPolicy.AllowReplication;
	private GeoServerReadMode _geoReadMode = GeoServerReadMode.None;
	private PreemptionPriority _preemptionPriority = PreemptionPriority.Normal;
	private Duration _objectTimeout = Duration.ZERO;
	private TimeoutType _timeoutType = TimeoutType.Absolute;
	private BackingStoreMode _backingStoreMode = BackingStoreMode.None;
	private Duration _backingStoreEventInterval = Duration.ofMinutes(4);
	
	/**
	 * Stays null unless clientCache() is called or Properties name or default one; build() does
	 * not create a client cache on its own.
	 */
	private ClientCache<K,V> _clientCache = null;
	private ClientCacheEntryWeigher<K,V> _clientCacheWeigher = null;
	private int _clientCacheSize = 100000;
	
	/**
	 * Both are null until build() runs, so their getters return null before that.
	 */
	private CreatePolicy _createPolicy = null;
	private ReadPolicy _readPolicy = null;
	
	private ClientCacheOptions _clientCacheOptions = ClientCacheOptions.Reference;
	private long _clientCacheCoherencyIntervalMs = 0;
	/**
	 * Null means no remote stores; addRemoteStoreName creates the list on first use.
	 */
	private List<String> _remoteStoreNames = null;
	private boolean _asyncReadThrough = false;
	
	private int _maxReadThroughAttempts = 2400;
	private Duration _readThroughRetryInterval = Duration.ofMillis(10L);
	private int _maxRegisterRemoteStoreAttempts = 20;
	private Duration _registerRemoteStoreRetryInterval = Duration.ofMillis(500L);
		
	private StringKeyCache _stringKeyCache = null;
	/**
	 * Decides both the built-in encoder and whether disableLocalStringKeyCaching has any effect.
	 */
	private final Class<K> _keyClass;
		
	/**
	 * Chooses a built-in key encoder by exact class identity. Only Integer, byte[], UUID and
	 * String are accepted; Byte[] and any other type throw.
	 */
	public CacheBuilder(GridConnection connection, String cacheName, Class<K> keyClass) {		
		
		if (connection == null) {
			throw new IllegalArgumentException("GridConnection is a required parameter.");
		}
		
		if (cacheName == null || cacheName.isEmpty()) {
			throw new IllegalArgumentException("cacheName is a required parameter.");
		}
		
		if (keyClass == null) {
			throw new IllegalArgumentException("keyClass is a required parameter.");
		}
		
		this._connection = connection;
		this._name = cacheName;
		
		// Uses exact Class identity, so int.class, a boxed subclass or a wrapper type falls
		// through to the exception below.
		if (keyClass == Integer.class) {
			_keyEncoder = new IntegerKeyEncoder();
		}
		else if (keyClass == byte[].class) {
			_keyEncoder = new ByteArrayKeyEncoder();
		}		
		else if (keyClass == UUID.class) {
			_keyEncoder = new UuidKeyEncoder();
		}		
		else if (keyClass == String.class) {
			// String keys get a StringKeyCache sized 10000; disableLocalStringKeyCaching swaps it
			// for one sized 0.
			_keyEncoder = new StringKeyEncoder(new StringKeyCache(connection, cacheName, 10000, false));
		}
		else {
			throw new IllegalArgumentException("Key class is not supported. Supported key types: Integer, byte[], UUID, String. ");
		}
		
		_keyClass = keyClass;
		// With no properties, build() skips loadFromProperties and uses the fluent settings as
		// they stand.
		_properties = null;
	}	
		
	/**
	 * Accepts any key type because the caller supplies the encoder; if keyClass is String.class,
	 * disableLocalStringKeyCaching will still replace this encoder.
	 */
	public CacheBuilder(GridConnection connection, String cacheName, KeyEncoder<K> keyEncoder, Class<K> keyClass) {
		
		if (connection == null) {
			throw new IllegalArgumentException("GridConnection is a required parameter.");
		}
		
		if (cacheName == null || cacheName.isEmpty()) {
			throw new IllegalArgumentException("cacheName is a required parameter.");
		}
		
		if (keyEncoder == null) {
			throw new IllegalArgumentException("keyEncoder is a required argument.");
		}
		
		if (keyClass == null) {
			throw new IllegalArgumentException("keyClass is a required argument.");
		}
				
		this._connection = connection;
		this._name = cacheName;
		this._keyEncoder = keyEncoder;
		this._keyClass = keyClass;
		this._properties = null;
	}	
	
	/**
	 * Properties may be null here, which behaves like the constructor without them; when they are
	 * non-null, build() overwrites every fluent setting from them.
	 */
	public CacheBuilder(GridConnection connection, String cacheName, KeyEncoder<K> keyEncoder, Class<K> keyClass, Properties properties) {
		
		if (connection == null) {
			throw new IllegalArgumentException("GridConnection is a required parameter.");
		}
		
		if (cacheName == null || cacheName.isEmpty()) {
			throw new IllegalArgumentException("cacheName is a required parameter.");
		}
		
		if (keyEncoder == null) {
			throw new IllegalArgumentException("keyEncoder is a required argument.");
		}
		
		if (keyClass == null) {
			throw new IllegalArgumentException("keyClass is a required argument.");
		}
				
		this._connection = connection;
		this._name = cacheName;
		this._keyEncoder = keyEncoder;
		this._keyClass = keyClass;
		this._properties = properties;
	}		
	
	/**
	 * Same built-in encoder choice as the first constructor, plus Properties that build() will
	 * load.
	 */
	public CacheBuilder(GridConnection connection, String cacheName, Class<K> keyClass, Properties properties) {
		
		if (connection == null) {
			throw new IllegalArgumentException("GridConnection is a required parameter.");
		}
		
		if (cacheName == null || cacheName.isEmpty()) {
			throw new IllegalArgumentException("cacheName is a required parameter.");
		}	
		
		if (keyClass == null) {
			throw new IllegalArgumentException("keyClass is a required parameter.");
		}
		
		this._connection = connection;
		this._name = cacheName;
		
		if (keyClass == Integer.class) {
			this._keyEncoder = new IntegerKeyEncoder();
		}
		else if (keyClass == byte[].class) {
			this._keyEncoder = new ByteArrayKeyEncoder();
		}		
		else if (keyClass == UUID.class) {
			this._keyEncoder = new UuidKeyEncoder();
		}		
		else if (keyClass == String.class) {
			this._keyEncoder = new StringKeyEncoder(new StringKeyCache(connection, cacheName, 10000, false));
		}
		else {
			throw new IllegalArgumentException("Key class is not supported. Supported key types: Integer, byte[], UUID, String. ");
		}
		
		this._keyClass = keyClass;
		this._properties = properties;
	}
	
	public String getName() {
		return this._name;
	}

	public GridConnection getConnection() {
		return this._connection;
	}
	
	public KeyEncoder<K> getKeyEncoder() {
		return (KeyEncoder<K>) this._keyEncoder;
	}
	
	public CacheSerializer<V> getSerializer() {
		return this._serializer;
	}
	
	public CacheDeserializer<V> getDeserializer() {
		return this._deserializer;
	}
	
	public CreatePolicy getCreatePolicy() {
		return this._createPolicy;
	}
	
	public ReadPolicy getReadPolicy() {
		return this._readPolicy;
	}
	
	public GeoServerReadMode getGeoServerReadMode() {
		return this._geoReadMode;
	}

	public ClientCache<K,V> getClientCache() {
		return this._clientCache;
	}
	
	public ClientCacheEntryWeigher<K,V> getClientCacheWeigher() {
		return this._clientCacheWeigher;
	}
	
	public int getClientCacheSize() {
		return this._clientCacheSize;
	}
	
	public ClientCacheOptions getClientCacheOptions() {
		return this._clientCacheOptions;
	}
	
	public long getClientCacheCoherencyIntervalMs() {
		return this._clientCacheCoherencyIntervalMs;
	}
	
	public Class<K> getKeyClass() {
		return this._keyClass;
	}	
	
	public List<String> getRemoteStoreNames() {
		return this._remoteStoreNames;
	}
	
	public boolean useAsyncReadThrough() {
		return this._asyncReadThrough;
	}
	
	public int getMaxReadThroughAttempts() {
		return this._maxReadThroughAttempts;
	}
	
	public int getMaxRegisterRemoteStoreAttempts() {
		return this._maxRegisterRemoteStoreAttempts;
	}
	
	public Duration getReadThroughRetryInterval() {
		return this._readThroughRetryInterval;
	}
	
	public Duration getRegisterRemoteStoreRetryInterval() {
		return this._registerRemoteStoreRetryInterval;
	}
	
	/**
	 * Both parts are required together; with Properties present, build() replaces them with the
	 * configured or default classes.
	 */
	public CacheBuilder<K,V> customSerialization(CacheSerializer<V> valueSerializer, CacheDeserializer<V> valueDeserializer) {
		if (valueSerializer == null) {
			throw new IllegalArgumentException("valueSerializer was null. Supply valid argument.");
		}
		if (valueDeserializer == null) {
			throw new IllegalArgumentException("valueDeserializer was null. Supply valid argument.");
		}
		
		this._serializer = valueSerializer;
		this._deserializer = valueDeserializer;
		
		return this;
	}
	
	public CacheBuilder<K,V> geoServerCoherencyPolicy(GeoServerCoherencyPolicy policy) {
		
		if (policy == null) {
			throw new IllegalArgumentException("GeoServerCoherency policy was null. Supply valid argument.");
		}
		
		this._geoServerCoherencyPolicy = policy;
		return this;
	}
	
	public CacheBuilder<K, V> geoServerCoherencyInterval(Duration interval) {
		
		if (interval == null) {
			throw new IllegalArgumentException("GeoServerCoherency interval was null. Supply valid argument.");
		}
		
		this._geoServerCoherencyInterval = interval;
		return this;		
	}
	
	public CacheBuilder<K,V> geoServerPullPolicy(GeoServerPullPolicy policy) {
		if (policy == null) {
			throw new IllegalArgumentException("GeoServerPullPolicy policy was null. Supply valid argument.");
		}
		
		this._geoPullPolicy = policy;
		return this;
	}
	
	public CacheBuilder<K,V> geoServerPushPolicy(GeoServerPushPolicy policy) {
		if (policy == null) {
			throw new IllegalArgumentException("GeoServerPushPolicy policy was null. Supply valid argument.");
		}
		
		this._geoPushPolicy = policy;
		return this;
	}

	public CacheBuilder<K,V> geoServerReadMode(GeoServerReadMode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("GeoServerReadMode policy was null. Supply valid argument.");
		}
		
		this._geoReadMode = mode;
		return this;
	}

	public CacheBuilder<K,V> preemptionPriority(PreemptionPriority priority) {
		if (priority == null) {
			throw new IllegalArgumentException("PreemptionPriority policy was null. Supply valid argument.");
		}
		
		this._preemptionPriority = priority;
		return this;
	}

	public CacheBuilder<K,V> objectTimeout(Duration objectTimeout) {
		if (objectTimeout == null) {
			throw new IllegalArgumentException("ObjectTimeout policy was null. Supply valid argument.");
		}
		
		this._objectTimeout = objectTimeout;
		return this;
	}

	public CacheBuilder<K,V> objectTimeoutType(TimeoutType timeoutType) {
		if (timeoutType == null) {
			throw new IllegalArgumentException("TimeoutType policy was null. Supply valid argument.");
		}
		
		this._timeoutType = timeoutType;
		return this;
	}
	
	public CacheBuilder<K,V> backingStoreMode(BackingStoreMode mode) {
		if (mode == null) {
			throw new IllegalArgumentException("TimeoutType policy was null. Supply valid argument.");
		}
		
		this._backingStoreMode = mode;
		return this;
	}
	
	public CacheBuilder<K, V> backingStoreEventInterval(Duration interval) {
		if (interval == null) {
			throw new IllegalArgumentException("ObjectTimeout policy was null. Supply valid argument.");
		}
		
		this._backingStoreEventInterval = interval;
		return this;
	}	

	public CacheBuilder<K,V> clientCacheEntryWeigher(ClientCacheEntryWeigher<K,V> weigher) {
		if (weigher == null) {
			throw new IllegalArgumentException("weigher was null. Supply valid argument.");
		}
		
		this._clientCacheWeigher = weigher;
		return this;			
	}
	
	/**
	 * Zero is accepted; only negative sizes are rejected.
	 */
	public CacheBuilder<K,V> clientCacheSize(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("invalid size. Supply size >= 0.");
		}
		
		this._clientCacheSize = size;
		return this;			
	}
	
	/**
	 * A null argument is ignored rather than clearing an earlier client cache.
	 */
	public CacheBuilder<K,V> clientCache(ClientCache<K, V> clientCache) {
		
		if (clientCache != null) {
			this._clientCache = clientCache;
		}
		
		return this;
	}
	
	public CacheBuilder<K,V> clientCacheOptions(ClientCacheOptions clientCacheOptions) {
		if (clientCacheOptions == null) {
			throw new IllegalArgumentException("nearCacheOptions was null. Supply valid argument.");
		}
		
		this._clientCacheOptions = clientCacheOptions;
		return this;
	}	
	
	/**
	 * Only negative values are rejected; zero is accepted and is also the default.
	 */
	public CacheBuilder<K,V> clientCacheCoherencyIntervalMs(long clientCacheCoherencyIntervalMs) {
		if (clientCacheCoherencyIntervalMs < 0) {
			throw new IllegalArgumentException("nearCacheOptions was null. Supply valid argument.");
		}
		
		this._clientCacheCoherencyIntervalMs = clientCacheCoherencyIntervalMs;
		return this;
	}	
	
	/**
	 * There is no fluent way to turn this back off; only a Properties load can reset it.
	 */
	public CacheBuilder<K,V> raiseServiceEventForReadThrough() {
				
		this._asyncReadThrough = true;
		return this;		
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it are seen, and
	 * addRemoteStoreName appends to it, which throws if the list cannot be modified. Unlike
	 * addRemoteStoreName, this does not change the read mode.
	 */
	public CacheBuilder<K,V> addRemoteStoreNames(List<String> remoteStoreNames) {
				
		if (remoteStoreNames == null || remoteStoreNames.isEmpty()) {
			throw new IllegalArgumentException("List of remoteStoreName was null or empty.");
		}		
		
		this._remoteStoreNames = remoteStoreNames;
		return this;		
	}	
	
	public CacheBuilder<K,V> addRemoteStoreName(String remoteStoreName) {
		
		if (remoteStoreName == null || remoteStoreName.isEmpty()) {
			throw new IllegalArgumentException("Invalid remoteStoreName; supply an initialized string.");
		}
		
		// Created lazily, so a builder with no remote stores keeps a null list.
		if (this._remoteStoreNames == null) {
			this._remoteStoreNames = new LinkedList<String>();
		}
		
		_remoteStoreNames.add(remoteStoreName);
		// Forces Remote read mode, overriding an earlier geoServerReadMode call; a later
		// geoServerReadMode call can still change it. Duplicate names are kept.
		this._geoReadMode = GeoServerReadMode.Remote;
		return this;		
	}
	
	/**
	 * None of these retry setters validates its input, so negative counts or a null interval are
	 * stored as given.
	 */
	public CacheBuilder<K,V> setMaxReadThroughAttempts(int attempts) {
		this._maxReadThroughAttempts = attempts;	
		return this;
	}
	
	public CacheBuilder<K,V> setReadThroughRetryInterval(Duration interval) {
		this._readThroughRetryInterval = interval;
		return this;
	}
	
	public CacheBuilder<K,V> setMaxRegisterRemoteStoreNameAttempts(int attempts) {
		this._maxRegisterRemoteStoreAttempts = attempts;	
		return this;
	}
	
	public CacheBuilder<K,V> setRegisterRemoteStoreRetryInterval(Duration interval) {
		this._registerRemoteStoreRetryInterval = interval;
		return this;
	}
	
	
	/**
	 * Has no effect for other key types. For String keys it replaces any encoder, including one
	 * passed to a constructor, with a StringKeyEncoder whose local cache is sized 0.
	 */
	public CacheBuilder<K,V> disableLocalStringKeyCaching() {
		if (this._keyClass == String.class) {
			this._keyEncoder = new StringKeyEncoder(new StringKeyCache(this._connection, this._name, 0, false));
		}
		
		return this;
	}
	
	public Cache<K, V> build() {
		
		// Properties are loaded first so that they win over fluent settings; the null checks below
		// then find the serializers already set.
		if (this._properties != null) {
			loadFromProperties();
		}
		
		if (_serializer == null) {
			_serializer = new CacheValueSerializer<V>();
		}
		
		if (_deserializer == null) {
			_deserializer = new CacheValueDeserializer<V>();
		}		
		
		// The default weight of an entry is its size(), matching the default used when loading
		// from Properties.
		if (_clientCacheWeigher == null) {
			_clientCacheWeigher = new ClientCacheEntryWeigher<K,V>() {
				@Override
				public int evaluateEntryWeight(ClientCacheEntry<K,V> entry) {
					return entry.size();
				}
			};
		}
		
		// The create policy gets the geo, backing-store, timeout and preemption settings, while
		// the read policy below gets only the geo settings plus the read mode.
		_createPolicy = new CreatePolicyBuilder()
			.setGeoServerCoherencyPolicy(this._geoServerCoherencyPolicy)
			.setGeoServerCoherencyInterval(this._geoServerCoherencyInterval)
			.setGeoServerPullPolicy(this._geoPullPolicy)
			.setGeoServerPushPolicy(this._geoPushPolicy)
			.setBackingStoreEventInterval(this._backingStoreEventInterval)
			.setBackingStoreMode(this._backingStoreMode)
			.setObjectTimeout(this._objectTimeout)
			.setObjectTimeoutType(this._timeoutType)
			.setPreemptionPriority(this._preemptionPriority)
			.build();
		
		_readPolicy = new ReadPolicyBuilder()
			.setGeoServerCoherencyPolicy(this._geoServerCoherencyPolicy)
			.setGeoServerCoherencyInterval(this._geoServerCoherencyInterval)
			.setGeoserverPullPolicy(this._geoPullPolicy)
			.setGeoserverPushPolicy(this._geoPushPolicy)
			.setGeoserverReadMode(this._geoReadMode)
			.build();
		
		// CacheImpl receives the builder itself and reads the configuration through its getters,
		// so those getters must return the values prepared above.
		return new CacheImpl<K,V>(this);
	}	
	
	/**
	 * Every read falls back to a Constants default, so a key missing from the Properties resets
	 * that setting rather than keeping a fluent value. A number that does not parse throws
	 * NumberFormatException out of build().
	 */
	private void loadFromProperties() {
		
		// Serializer and deserializer may be given as class names or instances; see
		// loadClassFromProperties.
		this._serializer = loadSerializerFromProperties();
		this._deserializer = loadDeserializerFromProperties();
				
		
		this._geoServerCoherencyPolicy = GeoServerCoherencyPolicy.fromString(_properties.getProperty(Constants.GEOSERVER_COHERENCY_POLICY,Constants.GEOSERVER_COHERENCY_POLICY_NO));		
		// The value is in minutes; for example "4" gives a four-minute interval.
		this._geoServerCoherencyInterval = Duration.ofMinutes(Long.parseLong(_properties.getProperty(Constants.GEOSERVER_COHERENCY_POLICY_INTERVAL, Constants.GEOSERVER_COHERENCY_POLICY_INTERVAL_DEFAULT)));		
		this._geoPullPolicy = GeoServerPullPolicy.fromString(_properties.getProperty(Constants.GEOSERVER_PULL_POLICY, Constants.GEOSERVER_PULL_POLICY_ALLOW));
		this._geoPushPolicy = GeoServerPushPolicy.fromString(_properties.getProperty(Constants.GEOSERVER_PUSH_POLICY, Constants.GEOSERVER_PUSH_POLICY_ALLOW));
		this._geoReadMode = GeoServerReadMode.fromString(_properties.getProperty(Constants.GEOSERVER_READ_MODE, Constants.GEOSERVER_READ_MODE_NONE));
		this._preemptionPriority = PreemptionPriority.fromString(_properties.getProperty(Constants.MEMORY_PREEMPTION_PRIORITY, Constants.MEMORY_PREEMPTION_PRIORITY_NORMAL));
		// The value is in seconds; for example "30" gives a 30-second object timeout.
		this._objectTimeout = Duration.ofSeconds(Long.parseLong(_properties.getProperty(Constants.OBJECT_TIMEOUT, Constants.OBJECT_TIMEOUT_DEFAULT)));
		this._timeoutType = TimeoutType.fromString(_properties.getProperty(Constants.OBJECT_TIMEOUT_TYPE, Constants.OBJECT_TIMEOUT_TYPE_ABSOLUTE));
	
		// The size and the weigher are read first, so the client cache is built with them.
		this._clientCacheSize = Integer.parseInt(_properties.getProperty(Constants.OBJECT_CLIENT_CACHE_SIZE, Constants.OBJECT_CLIENT_CACHE_SIZE_DEFAULT));
		// The weigher must be loaded before the client cache, which is constructed with the size
		// and weigher already read.
		this._clientCacheWeigher = loadClientCacheWeigherFromProperties();
		this._clientCache = loadClientCacheFromProperties();
		
		this._clientCacheOptions = ClientCacheOptions.fromString(_properties.getProperty(Constants.OBJECT_CLIENT_CACHE_OPTION, Constants.OBJECT_CLIENT_CACHE_OPTION_REFERENCE));
		// Read as milliseconds, with no check for negative values, unlike the fluent setter.
		this._clientCacheCoherencyIntervalMs = Long.parseLong(_properties.getProperty(Constants.OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL, Constants.OBJECT_CLIENT_CACHE_COHERENCY_INTERVAL_DEFAULT));
		
		// Replaces any names added earlier; unlike addRemoteStoreName, this does not force Remote
		// read mode.
		this._remoteStoreNames = loadRemoteStoreNamesFromProperties(_properties.getProperty(Constants.GEOS_REMOTE_STORE_NAMES,Constants.GEOS_REMOTE_STORE_NAMES_DEFAULT));
	
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
		// including "yes", gives false.
		this._asyncReadThrough = Boolean.parseBoolean(_properties.getProperty(Constants.OBJECT_BACKING_STORE_OPTION,Constants.OBJECT_BACKING_STORE_OPTION_DEFAULT));
		this._backingStoreMode = BackingStoreMode.fromString(_properties.getProperty(Constants.OBJECT_BACKING_STORE_MODE,Constants.OBJECT_BACKING_STORE_MODE_NONE));
		// In minutes, like the geo coherency interval; the two retry intervals below are in
		// milliseconds.
		this._backingStoreEventInterval = Duration.ofMinutes(Long.parseLong(_properties.getProperty(Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL,Constants.OBJECT_BACKING_STORE_EVENT_INTERVAL_DEFAULT)));
		
		// These parsed values are not range-checked, just as the fluent retry setters are not.
		this._maxReadThroughAttempts = Integer.parseInt(_properties.getProperty(Constants.OBJECT_MAX_READ_THROUGH_ATTEMPTS, Constants.OBJECT_MAX_READ_THROUGH_ATTEMPTS_DEFAULT));
		this._readThroughRetryInterval = Duration.ofMillis(Long.parseLong(_properties.getProperty(Constants.OBJECT_READ_THROUGH_RETRY_INTERVAL, Constants.OBJECT_READ_THROUGH_RETRY_INTERVAL_DEFAULT)));
		this._maxRegisterRemoteStoreAttempts = Integer.parseInt(_properties.getProperty(Constants.GEOS_MAX_REGISTER_REMOTE_STORE_RETRY_ATTEMPTS, Constants.GEOS_MAX_REGISTER_REMOTE_STORE_RETRY_ATTEMPTS_DEFAULT));
		this._registerRemoteStoreRetryInterval = Duration.ofMillis(Long.parseLong(_properties.getProperty(Constants.GEOS_REGISTER_REMOTE_STORE_RETRY_INTERVAL, Constants.GEOS_REGISTER_REMOTE_STORE_RETRY_INTERVAL_DEFAULT)));
	}
	
	private CacheSerializer<V> loadSerializerFromProperties() {
		// The default instance is created on every call, even when the property names another
		// class.
		return loadClassFromProperties(Constants.OBJECT_SERIALIZER_CLASS, CacheSerializer.class, new CacheValueSerializer<V>());
	}
	
	private CacheDeserializer<V> loadDeserializerFromProperties() {
		return loadClassFromProperties(Constants.OBJECT_DESERIALIZER_CLASS, CacheDeserializer.class, new CacheValueDeserializer<V>());
	}
	
	private ClientCache<K,V> loadClientCacheFromProperties() {
		
		// A class named here must have a public two-parameter constructor, which receives the size
		// and weigher; the default ClientCacheImpl is built from the same two values.
		return loadClassFromProperties(Constants.OBJECT_CLIENT_CACHE_CLASS, ClientCache.class,
				new ClientCacheImpl<K,V>(this._clientCacheSize, this._clientCacheWeigher), this._clientCacheSize, this._clientCacheWeigher);
	}
	
	private ClientCacheEntryWeigher<K,V> loadClientCacheWeigherFromProperties() {
		
		// A class named here is built through a public no-argument constructor, since no args are
		// passed.
		return loadClassFromProperties(Constants.OBJECT_CLIENT_CACHE_WEIGHER_CLASS, ClientCacheEntryWeigher.class, new ClientCacheEntryWeigher<K,V>() {
			@Override
			public int evaluateEntryWeight(ClientCacheEntry<K,V> entry) {
				return entry.size();
			}
		});
	}	
	
	// The key holds an instance of type, or the name of a class built through its public constructor
	// taking args (an int argument also fits a long parameter); an absent key gives defaultValue.
	private <T> T loadClassFromProperties(String key, Class<T> type, T defaultValue, Object... args) {
		// Reads the raw entry, so a value may be a ready instance put into the Properties map
		// rather than a String.
		Object value = _properties.getOrDefault(key, _properties.getProperty(key));
		try {
			if (value instanceof String) {
				// asSubclass throws ClassCastException if the named class does not implement type.
				// The first public constructor with the matching parameter count wins, in the
				// order getConstructors returns them.
				for (Constructor<?> constructor : Class.forName((String) value).asSubclass(type).getConstructors()) {
					if (constructor.getParameterCount() == args.length) {
						// If no constructor has a matching count, value stays a String, and the
						// cast below fails and is reported as unusable.
						value = constructor.newInstance(args);
						break;
					}
				}
			}
			// An absent key gives defaultValue; a non-String value must already be an instance of
			// type.
			return value == null ? defaultValue : type.cast(value);
		} catch (ReflectiveOperationException | LinkageError | ClassCastException | IllegalArgumentException e) {
			// Wraps lookup, linkage, instantiation and cast failures so that the message names the
			// property key and its raw value.
			throw new IllegalArgumentException(key + " does not give a usable " + type.getSimpleName() + ": " + value, e);
		}
	}
	
	// Parses a semicolon-separated list of remote store names.
	private List<String> loadRemoteStoreNamesFromProperties(String listAsString) {
		
		// String.split drops trailing empty entries, so "a;b;" gives [a, b] and ";" gives an empty
		// array, which makes this return null. An empty string yields a list holding one empty
		// name, which CacheImpl does not register.
		List<String> ret = new LinkedList<String>();
		
		String[] split = listAsString.split(";");
		boolean added = Collections.addAll(ret, split);
		
		// addAll reports a change only when split has at least one element, so only an empty split
		// array gives null.
		return  added == true ? ret : null;
	}

}
