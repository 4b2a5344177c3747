package com.evtania.client;

/**
 * Represents a server host available to connect to.
 * BootstrapGateways are configurable through the {@link BootstrapGatewayProvider#getBootstrapGateways()} interface implementation.
 * In general the operations on BootstrapGateway are transparent to the user.
 */
public abstract class BootstrapGateway {

    /**
     * Port on which the Management channel for this host can be reached.
     */
    protected int managementPort;

    /**
     * Port on which the Server channel for this host can be reached.
     */
    protected int serverPort;

    /**
     * Port on which the secure Management channel for this host can be reached.
     */
    protected int secureManagementPort;

    /**
     * Port on which the secure Server channel for this host can be reached.
     */
    protected int secureServerPort;

    /**
     * Publicly available host name or IP.
     */
    protected String host;

    /**
     * Port on which the Management channel for this gateway can be reached.
     */
    public int getManagementPort() {
        // An int field that a subclass never assigns reads as 0, so an unset port and port 0 look
        // the same to callers.
        return managementPort;
    }

    /**
     * Port on which the Server channel for this gateway can be reached.
     */
    public int getServerPort() {
        // Returns whatever the subclass stored; there is no range check on the port here.
        return serverPort;
    }

    /**
     * Port on which the secure Management channel for this gateway can be reached.
     */
    public int getSecureManagementPort() {
        // Like the other ports, this defaults to 0 when the subclass never sets it.
        return secureManagementPort;
    }

    /**
     * Port on which the secure Server channel for this gateway can be reached.
     */
    public int getSecureServerPort() {
        return secureServerPort;
    }

    /**
     * Publicly available host name or IP.
     */
    public String getHost() {
        // This is null if the subclass never assigns host; nothing here rejects that.
        return host;
    }
}
