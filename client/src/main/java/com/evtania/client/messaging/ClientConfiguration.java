/*
 * Turns connection key-value settings, and optionally a gateway provider, into client settings:
 * the bootstrap gateway addresses, security, pooling and key-hashing settings, and fixed socket
 * options. The constructor probes for local server parameters, checks that gateways come from
 * exactly one source, parses each recognized key, and finally asks the provider for gateways. The
 * provider step runs after parsing so that a usesecure setting decides whether secure or plain
 * ports are used. Retry, access-time and not-ready values come from constants and are not read
 * from the settings.
 */
package com.evtania.client.messaging;

import com.evtania.client.BootstrapGateway;
import com.evtania.client.BootstrapGatewayProvider;
import com.evtania.client.GridConnectException;
import com.evtania.client.messaging.io.SocketConfiguration;
import com.evtania.client.messaging.messages.Constants;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientConfiguration {

	private static Logger logger = LogManager.getLogger(ClientConfiguration.class.getName());

	// retry 2 times
	private int _maxRemoteConnectRetries = Constants.MGTI_DEF_MAX_REM_RETRIES;
	// retry 30 times
	private int _maxLocalConnectRetries = Constants.MGTI_DEF_MAX_LCL_RETRIES;
	private int _maxAccessSeconds = Constants.MGTI_DEF_MAX_ACCESS_TIME;
	
	private int _maxServerConnections = Constants.MGTI_DEF_MAX_SVR_CONN;
	private boolean _ignoreAppIdForKeyHashing = false;
	private int _notReadyTimeout = Constants.MGTI_DEF_NOT_READY_TIMEOUT;
	private boolean _useSecure = false;
	private boolean _usePrivateGateways = false;
	private boolean _localHostPresent = false;
	
	private InetSocketAddress _localServerAddress;
	private List<InetSocketAddress> _configuredHostList = new ArrayList<InetSocketAddress>(
			5);
	
	private static final int SOCKET_RECEIVE_BUFFER_SIZE_BYTES = 65536;
	private static final int SOCKET_SEND_BUFFER_SIZE_BYTES = 65536;
	private static final boolean SOCKET_TCP_NO_DELAY = true;

	public ClientConfiguration(HashMap<String, String> keyValuePairConfiguration, BootstrapGatewayProvider bootstrapGatewayProvider) throws GridConnectException {
		// params stays null when building the local server parameters throws; then bare localhost
		// entries are rejected below and getLocalHostPresent reports false.
		ScaleoutServerParameters params = null;
		try {
			params = new ScaleoutServerParameters();
			_localHostPresent = true;
		}
		catch (Exception e) {
			//can't find any info, assume not on localhost
		}
		// Neither or both gateway sources throws GridConnectException; these checks look up the
		// lowercase key exactly.
		if (!keyValuePairConfiguration.containsKey("bootstrapgateways") && bootstrapGatewayProvider == null) {
			throw new GridConnectException("Connection string does not contain bootstrap gateways. Connection string must supply bootstrap gateways.");
		}
		if (bootstrapGatewayProvider != null && keyValuePairConfiguration.containsKey("bootstrapgateways")) {
			throw new GridConnectException("Connection string contains bootstrap gateways configuration and BootstrapGatewayProvider supplied; unsupported configuration. Supply either bootstrapgateways OR BootstrapGatewayProvider.");
		}
		for (Map.Entry<String, String> kvp : keyValuePairConfiguration.entrySet()) {
			// Keys are matched case-insensitively; unknown keys are ignored.
			switch (kvp.getKey().toLowerCase()) {
			case "bootstrapgateways":
				// Only the whole value is trimmed, so spaces around a comma or colon remain in the
				// host or port text.
				final String[] confs = kvp.getValue().trim().split(",");
				for (String conf : confs) {
					final String[] hostAndPort = conf.split(":");
					if (hostAndPort.length != 2) {
						if (hostAndPort.length == 1) {
							if (hostAndPort[0].compareTo("localhost")==0 || hostAndPort[0].compareTo("127.0.0.1")==0) {
								if (params != null) {
									_configuredHostList.clear();
									_configuredHostList.add(new InetSocketAddress(hostAndPort[0], params.serverPort));
									break;//stop parsing the gateway list
								}
							}
						}
						final String msg = "Invalid boostrapGateway list in connection string. Expecting a comma-separated list of 'host:port' pairs: " 
								+ kvp.getValue() 
								+ " or localhost/127.0.0.1 while executing on a" 
								+ "system running ScaleOut StateServer.";
						final IllegalArgumentException wrap = new IllegalArgumentException(msg);
						throw new GridConnectException(msg, wrap);
					}
					final String host = hostAndPort[0];
					int port = 0;
					try {
						port = Integer.parseInt(hostAndPort[1]);
					}
					catch (NumberFormatException nfe) {
						final String msg = "Invalid TCP port " + port + " specified for" + conf;
						final IllegalArgumentException wrap = new IllegalArgumentException(msg); 
						throw new GridConnectException(msg, wrap);
					}
					// Out-of-range ports throw IllegalArgumentException directly rather than
					// GridConnectException, and port 0 is accepted; "hostA:70000" throws here.
					if (port > 65535 || port < 0) {
						throw new IllegalArgumentException("Invalid TCP port.");
					}
					_configuredHostList.add(new InetSocketAddress(host, port));
				}
				break;
			case "usesecure":
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text gives false.
				_useSecure = Boolean.parseBoolean(kvp.getValue());
				break;
			case "maxpoolsize":
				// A non-numeric value throws NumberFormatException out of the constructor
				// unwrapped.
				_maxServerConnections = Integer.parseInt(kvp.getValue());
				break;
			case "ignorekeyappid":
				_ignoreAppIdForKeyHashing = Boolean.parseBoolean(kvp.getValue());
				break;
			case "privategateways":
				_usePrivateGateways = Boolean.parseBoolean(kvp.getValue());
				break;
			default:
				break;
			}
		}
		// Any failure from the provider or while building its addresses is wrapped in
		// GridConnectException.
		if (bootstrapGatewayProvider != null) {
			try {
				final List<BootstrapGateway> bootstrapGateways = bootstrapGatewayProvider.getBootstrapGateways();
				for (BootstrapGateway bsgw : bootstrapGateways) {
					if (_useSecure) {
						_configuredHostList.add(new InetSocketAddress(bsgw.getHost(), bsgw.getSecureServerPort()));
					} else {
						_configuredHostList.add(new InetSocketAddress(bsgw.getHost(), bsgw.getServerPort()));
					}
				}
			}
			catch (Exception e) {
				throw new GridConnectException("Exception thrown while running BootstrapGatewaysProvider.", e);
			}
		}
	}

	/**
	 * Returns a new object on each call with 64 KiB send and receive buffers and Nagle's algorithm
	 * disabled.
	 */
	public SocketConfiguration getSocketConfiguration() {
		SocketConfiguration cfg = new SocketConfiguration();
		cfg.setReceiveBufferSize(SOCKET_RECEIVE_BUFFER_SIZE_BYTES);
		cfg.setSendBufferSize(SOCKET_SEND_BUFFER_SIZE_BYTES);
		cfg.setTcpNoDelay(SOCKET_TCP_NO_DELAY);
		return cfg;
	}

	int getMaxRemoteConnectRetries() {
		return _maxRemoteConnectRetries;
	}
	int getMaxLocalConnectRetries(){
		return _maxLocalConnectRetries;
	}
	
	int getMaxAccessSeconds() { return _maxAccessSeconds; }

	/**
	 * Returns the internal list itself, so changes made by a caller alter this configuration.
	 */
	public List<InetSocketAddress> getConfiguredHostList() {
		return _configuredHostList;
	}
	
	public boolean getUseSecure()
	{
		return _useSecure;
	}

	public boolean getUsePrivateGateways()
	{
		return _usePrivateGateways;
	}
	public int getMaxServerConnections() {
		return _maxServerConnections;
	}

	public boolean getIgnoreAppId() {
		return _ignoreAppIdForKeyHashing;
	}

	/**
	 * The int timeout is widened to long.
	 */
	public long getNotReadyTimeout() {
		return _notReadyTimeout;
	}
	
	public boolean getLocalHostPresent() { return _localHostPresent; }

}
