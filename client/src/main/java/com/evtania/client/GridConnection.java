package com.evtania.client;

import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.messaging.GridMessagingService;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection to a distributed object store.
 */
public abstract class GridConnection
{
    // Connections shared between instances, keyed by connection string.
    private static final ConcurrentHashMap<String, GridConnectionImpl> _connections = new ConcurrentHashMap<>();

    // One lock per connection string, held while a connection for that string is built.
    private static final ConcurrentHashMap<String, Object> _connectLocks = new ConcurrentHashMap<>();

    /**
     * The name of the distributed object store to interact with.
     */
    protected String _connectionString;

    /**
     * The Messaging agent supporting the connection.
     */
    protected GridMessagingService _messagingService;

    /**
     * This leaves _connectionString null until a subclass sets it.
     */
    protected GridConnection()
    {
    }

    /**
     * Creates a new instance of GridConnection.
     *
     * @param connectionString
     *        The name of the distributed object store.
     */
    protected GridConnection(String connectionString)
    {
        _connectionString = connectionString;
    }

    /**
     * Creates a connection to a distributed object store using the specified store name.
     *
     * @param connectionString
     *        The name of the distributed object store.
     * @return
     *        The connection will be created, even if the client was unable to connect to hosts.
     * @throws GridConnectException
     */
    public static GridConnection connect(String connectionString) throws GridConnectException
    {
    	// A hit returns the cached connection as is. Both overloads hold the string's lock, so two
    	// callers with one string never both build a connection, and a caller with another string
    	// does not wait. ConcurrentHashMap rejects null keys, so a null connectionString throws
    	// NullPointerException here.
    	synchronized(_connectLocks.computeIfAbsent(connectionString, key -> new Object())) {
    		if(_connections.containsKey(connectionString)) {
    			return _connections.get(connectionString);
    		}
    		else {
    			GridConnectionImpl connection = new GridConnectionImpl(connectionString);
    			// initialize() runs before put. If it throws, nothing is cached, and the next connect
    			// call builds a fresh connection.
    			connection.initialize();
    			_connections.put(connectionString, connection);
    			return connection;
    	    }
    	}
    }

    /**
     * Creates a connection to a distributed object store using the specified store name and a bootstrap gateway provider.
     *
     * @param connectionString
     *        The name of the distributed object store.
     * @param bootstrapGatewayProvider
     *        A bootstrap gateway provider to provide a list of known hosts.
     * @return
     *        The connection will be created, even if the client was unable to connect to hosts.
     * @throws GridConnectException
     */
    public static GridConnection connect(String connectionString, BootstrapGatewayProvider bootstrapGatewayProvider) throws GridConnectException
    {
    	// On a hit the cached connection is returned and bootstrapGatewayProvider is ignored, so a
    	// different provider for the same string has no effect.
    	synchronized(_connectLocks.computeIfAbsent(connectionString, key -> new Object())) {
    		if(_connections.containsKey(connectionString)) {
    			return _connections.get(connectionString);
    		}
    		else {
    			GridConnectionImpl connection = new GridConnectionImpl(connectionString, bootstrapGatewayProvider);
    			// As in the other overload, a connection is cached only after initialize() returns
    			// normally.
    			connection.initialize();
    			_connections.put(connectionString, connection);
    			return connection;
    	    }
    	}
    }
    
    /**
     * If one shutdown throws, the loop stops before clear(), so the connections not yet shut down
     * stay in the map.
     */
    static void clearExistingConnections() throws GridConnectException {
    	for(GridConnectionImpl connection : _connections.values()){
			connection.shutdown();
		}
    	_connections.clear();
    }

    /**
     * Drops a shut-down connection, so the next connect with its string builds a new one.
     */
    protected static void forget(GridConnection connection) {
    	_connections.remove(connection._connectionString, connection);
    }

    /**
     * Returns a collection of Internet addresses that are believed to be active hosts.
     *
     * @return
     * 		  A collection of Internet addresses.
     */
    public abstract List<InetSocketAddress> getActiveGateways();
}
