package com.evtania.client;

import java.util.List;

/**
 * Provides the bootstrap gateways that are used to bootstrap a connection to servers.
 * Users must implement the interface's function to provide the list of servers.
 */
public abstract class BootstrapGatewayProvider
{
    /**
     * Must be provided to enable connections to a specific distributed object store.
     */
    protected final String _scaleoutStoreName;

    /**
     * Creates a new instance of BootstrapGatewayProvider
     * 
     * @param scaleoutStoreName the distributed object store the client wishes to connect to
     */
    public BootstrapGatewayProvider(String scaleoutStoreName)
    {
        // Only null is rejected. An empty or blank store name passes and is stored as given.
        if (scaleoutStoreName == null)
        {
            throw new IllegalArgumentException("scaleoutStoreName is required.");
        }
        // The field is final, so a provider stays bound to one store for its whole lifetime.
        _scaleoutStoreName = scaleoutStoreName;
    }

    /**
     * Provides the distributed object store as configured by the user. 
     */
    public String getScaleoutStoreName()
    {
        return _scaleoutStoreName;
    }

    /**
     * Function to be implemented by user that controls the servers to pick for bootstraping a connection.
     */
    public abstract List<BootstrapGateway> getBootstrapGateways();
}
