package com.evtania.client.ighosting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtania.client.GridConnectException;
import com.evtania.client.GridConnection;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.messaging.AsyncEventHandler;
import com.evtania.client.messaging.InvocationGridDeploymentHelper;
import com.evtania.client.messaging.InvocationGridMetadata;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.messages.IgObj;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;
import com.evtania.client.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.javatuples.Pair;

/**
 * Helper class to build {@link InvocationWorker} instances. Provides features that reduce
 * bootstrap logic for writing custom IG based jobs.
 */
public class InvocationWorkerBuilder {

	/**
	 * Pairs added by withInvocationGridSignalHandler. build registers them with the multiplexer in
	 * insertion order.
	 */
	private final LinkedList<Pair<InvocationGridSignal, InvocationGridSignalHandler>> _handlers;
	private final GridConnectionImpl _connection;
	private final InvocationGridStartup _startup;
	private final long _igId;
	private final InvocationGridMetadata _igMetadata;

	/**
	 * Helper class that reads necessary environment variables to construct a IG client
	 * and its {@code GridConnection}. If an {@code ig.properties} resource is present, the
	 * connection string and startup class are read from it.
	 *
	 * The configuration is automatically read out of the following environment variables:
	 * <ul>
	 *    <li>SOSS_IG_ID: the grid container id that this IG will be bound to</li>
	 *    <li>SOSS_SERVER_PORT: the listen port for loopback messaging to the container server.</li>
	 * </ul>
	 *
	 * The master server is assumed to be running on localhost. The address can later be overloaded
	 * with other configuration methods.
	 */
	public InvocationWorkerBuilder() {
		// Log4j is set up from the /log4j2.xml classpath resource only when the IG_LOGGING system
		// property equals "programmatic". Every constructor does this first so its later logging
		// uses it.
		String igLogging = System.getProperty("IG_LOGGING");
		if (igLogging != null && igLogging.compareTo("programmatic") == 0) {
			setupLogging();
		}

		// SOSS_IG_ID is required: if it is missing or not numeric, parseLong throws. A missing
		// SOSS_SERVER_PORT ends up as the text "null" in the connection string.
		String igIdAsString = System.getenv("SOSS_IG_ID");
		String serverPortAsString = System.getenv("SOSS_SERVER_PORT");
		_igId = Long.parseLong(igIdAsString);
		_handlers = new LinkedList<>();
		Properties igProperties = new Properties();

		//check if there is an optional configuration file with properties...
		InputStream in = null;
		boolean filePresent = false;
		// ig.properties is looked up through the system class loader. A load failure is treated as
		// no file, which selects the defaults below.
		try {
			in = ClassLoader.getSystemClassLoader().getResourceAsStream("ig.properties");
			if (in != null) {
				igProperties.load(in);
				filePresent = true;
			}
		} catch (IOException e) {
			filePresent = false;
			//Ignored, no file
		} finally {
			if (in != null) {
				try {
					//ignore this exception.. no other option than to ignore
					in.close();
				} catch (IOException ignored) {
				}
			}
		}

		//1. Check properties
		//2. Check Startup
		if (filePresent) {
		    // With the file present, both the connection string and the optional startup class
		    // come from it.
		    _connection = loadGridConnectionFromProperties(igProperties, serverPortAsString);
			_startup = loadStartupFromProperties(igProperties);
		} else {
			//If the config doesn't exist, then use a very basic defaut configuration
			try {
				_connection = (GridConnectionImpl) GridConnection.connect(
						"bootstrapGateways=127.0.0.1:" + serverPortAsString + ";" +
								"maxPoolSize=" + 4 + ";" +
								"privategateways=true");
			} catch (GridConnectException e) {
				throw new IllegalStateException("Couldn't initialize GridConnection. Supplied arguments: " +
						"ig_id: " + igIdAsString + " svr_port: " + serverPortAsString, e);
			}
			_startup = null;
		}
		// Every constructor reads metadata last, because the read needs both _igId and a connected
		// _connection.
		_igMetadata = readMetadata();
	}

	/**
	 * Helper class that reads necessary environment variables to construct a IG client
	 * and its {@code GridConnection}.
	 *
	 * The configuration is automatically read out of the following environment variables:
	 * <ul>
	 *    <li>SOSS_IG_ID: the grid container id that this IG will be bound to</li>
	 *    <li>SOSS_SERVER_PORT: the listen port for loopback messaging to the container server.</li>
	 * </ul>
	 *
	 * The master server is assumed to be running on localhost. The address can later be overloaded
	 * with other configuration methods.
	 *
	 * @param connectionStringProperties any additional connection string configuration properties that need
	 *                                   to be overloaded instead for the default set used.
	 */
	public InvocationWorkerBuilder(String connectionStringProperties) {
		String igLogging = System.getProperty("IG_LOGGING");
		if (igLogging != null && igLogging.compareTo("programmatic") == 0) {
			setupLogging();
		}
		_handlers = new LinkedList<>();
		// Without a startup class, signal handlers can only come from
		// withInvocationGridSignalHandler.
		_startup = null;

		String igIdAsString = System.getenv("SOSS_IG_ID");
		String serverPortAsString = System.getenv("SOSS_SERVER_PORT");
		_igId = Long.parseLong(igIdAsString);

		try {
			String connectionString;

			// maxPoolSize=4 is added only when the caller's text does not mention maxpoolsize in
			// any letter case, so a caller value is not duplicated. The caller's properties come
			// last in the string. A null argument throws NullPointerException here.
			if (connectionStringProperties.toLowerCase().contains("maxpoolsize")) {
				connectionString =
						"bootstrapGateways=127.0.0.1:" + serverPortAsString + ";" +
								"privategateways=true;" + connectionStringProperties;
			} else {
				connectionString =
						"bootstrapGateways=127.0.0.1:" + serverPortAsString + ";" +
								"maxPoolSize=" + 4 + ";" +
								"privategateways=true;" + connectionStringProperties;
			}

			_connection = (GridConnectionImpl) GridConnection.connect(connectionString);
		} catch (GridConnectException e) {
			throw new IllegalStateException("Couldn't initialize GridConnection. Supplied arguments: " +
					"ig_id: " + igIdAsString + " svr_port: " + serverPortAsString +
					" connectionProperties: " + connectionStringProperties, e);
		}
		_igMetadata = readMetadata();
	}

	/**
	 * Helper class that reads necessary environment variables to construct a IG client
	 * and its {@code GridConnection}.
	 *
	 * The configuration is automatically read out of the following environment variables:
	 * <ul>
	 *    <li>SOSS_IG_ID: the grid container id that this IG will be bound to</li>
	 *    <li>SOSS_SERVER_PORT: the listen port for loopback messaging to the container server.</li>
	 * </ul>
	 *
	 * The master server is assumed to be running on localhost. The address can later be overloaded
	 * with other configuration methods.
	 *
	 * @param startup Startup implementation to bootstrap IG client
	 */
	public InvocationWorkerBuilder(InvocationGridStartup startup) {
		String igLogging = System.getProperty("IG_LOGGING");
		if (igLogging != null && igLogging.compareTo("programmatic") == 0) {
			setupLogging();
		}
		_handlers = new LinkedList<>();
		_startup = startup;
		String igIdAsString = System.getenv("SOSS_IG_ID");
		String serverPortAsString = System.getenv("SOSS_SERVER_PORT");
		_igId = Long.parseLong(igIdAsString);
		try {
			_connection = (GridConnectionImpl) GridConnection.connect(
					"bootstrapGateways=127.0.0.1:" + serverPortAsString + ";" +
							"maxPoolSize=" + 4 + ";" +
							"privategateways=true");
		} catch (GridConnectException e) {
			throw new IllegalStateException("Couldn't initialize GridConnection. Supplied arguments: " +
					"ig_id: " + igIdAsString + " svr_port: " + serverPortAsString, e);
		}
		_igMetadata = readMetadata();
	}

	/**
	 * Helper class that reads necessary environment variables to construct a IG client
	 * and its {@code GridConnection}.
	 *
	 * The configuration is automatically read out of the following environment variables:
	 * <ul>
	 *    <li>SOSS_IG_ID: the grid container id that this IG will be bound to</li>
	 *    <li>SOSS_SERVER_PORT: the listen port for loopback messaging to the container server.</li>
	 * </ul>
	 *
	 * The master server is assumed to be running on localhost. The address can later be overloaded
	 * with other configuration methods.
	 *
	 * @param connectionStringProperties any additional connection string configuration properties that need
	 *                                   to be overloaded instead for the default set used.
	 * @param startup Startup implementation to boostrap the IG client
	 */
	public InvocationWorkerBuilder(String connectionStringProperties, InvocationGridStartup startup) {
		String igLogging = System.getProperty("IG_LOGGING");
		if (igLogging != null && igLogging.compareTo("programmatic") == 0) {
			setupLogging();
		}
		_handlers = new LinkedList<>();
		_startup = startup;
		String igIdAsString = System.getenv("SOSS_IG_ID");
		String serverPortAsString = System.getenv("SOSS_SERVER_PORT");
		_igId = Long.parseLong(igIdAsString);

		try {
			String connectionString;

			if (connectionStringProperties.toLowerCase().contains("maxpoolsize")) {
				connectionString =
						"bootstrapGateways=127.0.0.1:" + serverPortAsString  + ";" +
								"privategateways=true;" + connectionStringProperties;
			} else {
				connectionString =
						"bootstrapGateways=127.0.0.1:" + serverPortAsString  + ";" +
								"maxPoolSize=" + 4 + ";" +
								"privategateways=true;" + connectionStringProperties;
			}

			_connection = (GridConnectionImpl) GridConnection.connect(connectionString);
		} catch (GridConnectException e) {
			throw new IllegalStateException("Couldn't initialize GridConnection. Supplied arguments: " +
					"ig_id: " + igIdAsString + " svr_port: " + serverPortAsString +
					" connectionProperties: " + connectionStringProperties, e);
		}
		_igMetadata = readMetadata();
	}

	/**
	 * Helper class that reads necessary environment variables to construct a IG client
	 * and its {@code GridConnection}.
	 *
	 * The configuration is automatically read out of the following environment variables:
	 * <ul>
	 *    <li>SOSS_IG_ID: the grid container id that this IG will be bound to</li>
	 *    <li>SOSS_SERVER_PORT: the listen port for loopback messaging to the container server.</li>
	 * </ul>
	 *
	 * The master server is assumed to be running on localhost. The address can later be overloaded
	 * with other configuration methods.
	 *
	 * Without a startup implementation present for bootstrapping an IG client, you must register all event
	 * handlers programmatically prior to worker with {@code withInvocationGridSignalHandler}.
	 *
	 * @param properties configuration properties for this IG client
	 *
	 */
	public InvocationWorkerBuilder(Properties properties) {
		// The given properties replace ig.properties entirely. An empty set gives the default
		// connection and no startup class.
		String igLogging = System.getProperty("IG_LOGGING");
		if (igLogging != null && igLogging.compareTo("programmatic") == 0) {
			setupLogging();
		}

		_handlers = new LinkedList<>();
		String igIdAsString = System.getenv("SOSS_IG_ID");
		String serverPortAsString = System.getenv("SOSS_SERVER_PORT");
		_igId = Long.parseLong(igIdAsString);
		_connection = loadGridConnectionFromProperties(properties, serverPortAsString);
		_startup = loadStartupFromProperties(properties);
		_igMetadata = readMetadata();
	}

	private void setupLogging() {
		// If the configuration cannot be read, the IOException is swallowed and logging stays as
		// it was.
		try (InputStream log4jConfigStream = getClass().getResourceAsStream("/log4j2.xml")) {
			ConfigurationSource source = new ConfigurationSource(log4jConfigStream);
			Configurator.initialize(null, source);
		} catch (IOException e) {
			//do nothing
		}
	}

	private GridConnectionImpl loadGridConnectionFromProperties(Properties properties, String serverPortAsString) {
		String connectionString = properties.getProperty("ig.connectionstring");

		// This default matches the no-file default of the no-argument constructor.
		if (connectionString == null) {
			//if no connection string is specified, then use a reasonable local debug connection
			connectionString =
					"bootstrapGateways=127.0.0.1:" + serverPortAsString + ";" +
							"maxPoolSize=" + 4 + ";" +
							"privategateways=true";
		} else {
			connectionString = String.format(connectionString, serverPortAsString) + ";privategateways=true";
		}
		try {
			return (GridConnectionImpl) GridConnection.connect(connectionString);
		} catch (GridConnectException e) {
			throw new IllegalStateException("Couldn't initialize GridConnection. Supplied arguments: " +
					"ig_id: " + _igId + " svr_port: " + serverPortAsString + " configured connectionString: " +
					connectionString, e);
		}
	}

	@SuppressWarnings("unchecked")
	private InvocationGridStartup loadStartupFromProperties(Properties properties) {
		// ig.startup names a class with an accessible no-argument constructor. If the property is
		// absent, there is no startup. A class that does not implement InvocationGridStartup fails
		// with an unwrapped ClassCastException on return.
		String fqdnStartupClass = properties.getProperty("ig.startup");

		if (fqdnStartupClass != null) {
			try {
				Class<InvocationGridStartup> clazz = (Class<InvocationGridStartup>) Class.forName(fqdnStartupClass);
				return clazz.newInstance();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Could not load startup class; class not found. Configured class: " +
						fqdnStartupClass, e);
			} catch (InstantiationException e) {
				throw new RuntimeException("Could not instantiate startup class; default constructor not found. Configured class: " +
						fqdnStartupClass, e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Could not load startup class; default constructor illegal access. Configured class: " +
						fqdnStartupClass, e);
			}
		}
		return null;
	}

	/**
	 * Returns null when the IG object is not retrieved. Messaging errors are rethrown unchecked.
	 */
	private InvocationGridMetadata readMetadata() {
		try {
			ObjectKey igKey = InvocationGridDeploymentHelper.createIgObjectKey(_igId);
			final ReadObjectRequest request = new ReadObjectRequest(igKey,
					null, null, false, false, false, ReadPolicyBuilder.defaultPolicy());
			ReadObjectReply reply = _connection.submitRequestSync(request);

			if (reply.getRequestStatus() != RequestStatus.ObjectRetrieved) {
				return null;
			}

			// The stored value is the serialized IgObj followed directly by the metadata as UTF-8
			// JSON.
			byte [] serialIgAndMetadata = reply.value();
			IgObj obj = IgObj.deserialize(serialIgAndMetadata);
			// byte[] fields in the metadata JSON are decoded from Base64 strings.
			Gson gson = new GsonBuilder().serializeNulls().
					registerTypeHierarchyAdapter(byte[].class, new StringUtils.GsonByteArrayToBase64TypeAdapter()).
					create();
			// the JSON metadata follows the serialized IG object
			byte [] serializedIgMetadata = ByteBuffer.allocate(serialIgAndMetadata.length-obj.size()).order(ByteOrder.nativeOrder()).array();
			// For example, a 300-byte value whose IgObj takes 120 bytes leaves 180 bytes of JSON,
			// copied from offset 120.
			System.arraycopy(serialIgAndMetadata, obj.size(), serializedIgMetadata, 0, serializedIgMetadata.length);
			return gson.fromJson(new String(serializedIgMetadata, StandardCharsets.UTF_8), InvocationGridMetadata.class);
		} catch (MessagingException me) {
			throw new RuntimeException(me);
		}
	}

	/**
	 * Register a handler for a given {@link InvocationGridSignal} for the optional IG client.
	 *
	 * @param signal the signal signal to register
	 * @param handler the handler to be registered
	 * @throws IllegalArgumentException when {@code signal} or {@code handler} is null
	 * @return InvocationWorkerBuilder instance supporting method chaining.
	 */
	public InvocationWorkerBuilder withInvocationGridSignalHandler(
			final InvocationGridSignal signal,
			final InvocationGridSignalHandler handler) {
		
		// Nulls are rejected here because the multiplexer does not check them. Shutdown is
		// accepted here, but build throws IllegalArgumentException when it registers it.
		if (signal == null)
			throw new IllegalArgumentException("Signal cannot be null");
		if (handler == null)
			throw new IllegalArgumentException("Handler cannot be null");

		_handlers.add(new Pair<>(signal, handler));
		return this;
	}

	/**
	 *
	 * @return grid connection associated with this IG client.
	 */
	public GridConnection getGridConnection() {
		return _connection;
	}

	/**
	 *
	 * @return invocation grid id as an <em>integer</em>
	 */
	public int getInvocationGridId() {
		// Narrows the id to int, so ids above Integer.MAX_VALUE change value. build uses the same
		// narrowing when it registers.
		return (int) _igId;
	}

	/**
	 * @return a {@link InvocationWorker} instance based on this builder configuration.
	 *
	 * @throws GridConnectException when the instance cannot be properly registered with the
	 * grid container (given its current {@link GridConnection} instance).
	 */
	public InvocationWorker build() throws GridConnectException {
		// Up to 6 registration attempts are made: the first try plus 5 retries, with no pause
		// between them.
		int numRegisterEventRetries = 0;
		int maxRegisterRetries = 5;
		InvocationWorker worker = _startup == null ? new InvocationWorker(_igMetadata, _igId, _connection) :
				new InvocationWorker(_igMetadata, _igId, _connection, _startup);
		InvocationGridSignalMultiplexerImpl multiplexer = new InvocationGridSignalMultiplexerImpl(worker);


		// Registration happens before the multiplexer is handed to the event handler. A Shutdown
		// pair throws IllegalArgumentException here.
		for (Pair<InvocationGridSignal, InvocationGridSignalHandler> handle : _handlers) {
			multiplexer.registerEventHandler(handle.getValue0(), handle.getValue1());
		}

		//Register with the invocation grid
		final AsyncEventHandler handler = _connection.acquireAsyncEventHandler();

		Logger _logger = LogManager.getLogger(InvocationWorker.class.getName());
		//Configure the optional startup options before registering for invocation grid events
		//and adding the ready handler below
		if (_startup != null) {
			// readMetadata returns null when the IG object was not retrieved.
			if (_igMetadata == null)
				throw new GridConnectException("Couldn't read the metadata of invocation grid " + _igId + ".");
			_startup.configure(_connection, _logger, _igMetadata.getStartupParam(), _igMetadata.getName());
		}

		while (true) {
			try {
				// A failure in any step repeats the whole sequence, including steps that already
				// succeeded.
				handler.registerForInvocationGridEvents((int) _igId);
				handler.registerInvocationGridSignalMultiplexer(multiplexer);
				//Register the handler for the "Ready" invoke-once operation of this IG

				handler.addInvokeOnceHandler(Constants.WAIT_FOR_IG_READY, (int) _igId, new WaitForIgReadyHandler(), null);


				break;
			} catch (MessagingException e) {
				if (numRegisterEventRetries < maxRegisterRetries)
					numRegisterEventRetries++;
				else
					throw new GridConnectException("Couldn't register for invocation grid events.", e);
			}
		}

		// Returned unstarted; waitForEvents starts the worker thread and blocks.
		return worker;
	}
}
