/*
 * Registers a client with the grid server for asynchronous events and runs polling loops that
 * receive those events and hand them to user handlers. The add methods store handler parameters in
 * three maps keyed by app id, then call registerForEvents, which does session-level registration
 * once per cycle and starts one AsyncRequestRunnable per session, and startAppEventHandling, which
 * enables delivery for that app id. Each runnable repeatedly sends a request carrying the previous
 * event's key and response, then dispatches the reply to expiration or backing-store params, to
 * the InvokeScheduler, or to the invocation grid multiplexer. Failures in a runnable request a
 * gateway refresh; gatewaysRefreshed then tears down sessions and runnables, registers again with
 * bounded retries and restarts handling for every recorded app id. The registration flag, state
 * server epoch and event cookie are shared between the caller's thread, the refresh path and all
 * runnables.
 */
package com.evtania.client.messaging;

import com.evtania.client.EventRegistrationReason;
import com.evtania.client.InvocationGridSignalMultiplexer;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheEntryDisposition;
import com.evtania.client.caching.CacheEntryEraseHandler;
import com.evtania.client.caching.CacheEntryExpirationHandler;
import com.evtania.client.caching.CacheEntryForEachHandler;
import com.evtania.client.caching.CacheEntryMethodInvocationHandler;
import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.CacheEntryStoreHandler;
import com.evtania.client.caching.EventDeliveryExceptionHandler;
import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ParamHolder;
import com.evtania.client.caching.PostedEventHandler;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.UndefinedParamHolder;
import com.evtania.client.caching.ValueFactory;
import com.evtania.client.messaging.io.SocketPool;
import com.evtania.client.messaging.io.SocketSession;
import com.evtania.client.messaging.messages.AsyncEventReply;
import com.evtania.client.messaging.messages.AsyncEventRequest;
import com.evtania.client.messaging.messages.AsyncEventResponse;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.InvokeParams;
import com.evtania.client.messaging.messages.MessageDeserializationException;
import com.evtania.client.messaging.messages.MessageHeader;
import com.evtania.client.messaging.messages.MessageTypes;
import com.evtania.client.messaging.messages.RegisterForEventsReply;
import com.evtania.client.messaging.messages.RegisterForEventsRequest;
import com.evtania.client.messaging.messages.ServerEvent;
import com.evtania.client.messaging.messages.StartAppEventHandlingReply;
import com.evtania.client.messaging.messages.StartAppEventHandlingRequest;
import com.evtania.client.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client calls come in through the add and register methods on caller threads, while the runnables
 * run on _requestPool threads; gatewaysRefreshed overrides the callback inherited from
 * GatewayReliantHandler.
 */
public class AsyncEventHandler extends GatewayReliantHandler {

	private final Logger _logger = LogManager.getLogger(AsyncEventHandler.class.getName());

	/**
	 * Futures of the submitted runnables, added in the same order as _asyncHandler and cleared
	 * together with it in stopEventHandlingThreads.
	 */
	private final LinkedList<Future<?>> _asyncEventThreads = new LinkedList<Future<?>>();
	/**
	 * One runnable per session that was queued when threads were started; gatewaysRefreshed reads
	 * their stopped flags to decide whether a rebuild is needed, and stopEventHandlingThreads
	 * waits on them.
	 */
	private final ArrayList<AsyncRequestRunnable> _asyncHandler = new ArrayList<AsyncRequestRunnable>();

	/**
	 * App ids for which the server answered Success to startAppEventHandling; gatewaysRefreshed
	 * replays handling for each of them after re-registering. Only startAppEventHandling adds to
	 * this set.
	 */
	private final Set<Integer> _registeredAppIds = new HashSet<Integer>();

	/**
	 * Handler parameters keyed by app id, written by the add methods on caller threads and read by
	 * the runnables on pool threads.
	 */
	private final ConcurrentHashMap<Integer, CacheEntryExpirationParams<?, ?>> _expirationParams = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Integer, BackingStoreEventParams<?, ?>> _backingStoreParams = new ConcurrentHashMap<>();
	/**
	 * Also holds the invoke-once reduce handlers, under the fixed id
	 * Constants.MGTI_APPID_INVOKE_ONCE.
	 */
	private final ConcurrentHashMap<Integer, MethodInvocationParams<?, ?, ?, ?>> _methodInvocationParams = new ConcurrentHashMap<>();

	/**
	 * Set at most once by registerInvocationGridSignalMultiplexer. When non-null,
	 * gatewaysRefreshed takes the invocation grid path and the runnables forward grid signals and
	 * worker stops to it; when null those signals are only logged.
	 */
	private InvocationGridSignalMultiplexer _multiplexer;
	private final GridMessagingService _svc;

	/**
	 * Receives every Invoke, SingleInvoke and Merge event the runnables dispatch, including those
	 * with no matching handler.
	 */
	private final InvokeScheduler _scheduler;

	/**
	 * Fixed pool of four daemon threads. Each runnable holds a thread for its whole loop, so with
	 * six sessions only four poll at once and the other two start only when a running loop exits.
	 */
	private final ExecutorService _requestPool;

	/**
	 * Session used for the initial registration and whose address is the target of app event
	 * handling requests; replaced from the pool on each rebuild, and null when the pool had none.
	 */
	private SocketSession _primaryHandlerSession;
	/**
	 * Sessions that get a runnable: the auxiliary sessions and, once registration succeeds, the
	 * primary session.
	 */
	private ConcurrentLinkedQueue<SocketSession> _socketSessions;
	/**
	 * True from a successful registerForEvents until a WrongEpoch reply, a refresh or a failed
	 * retry clears it; while true, registerForEvents returns at once.
	 */
	private boolean _registered;

	/**
	 * Both come from the primary registration reply; the cookie goes into every event and
	 * app-handling request, and each runnable compares the reply epoch with the stored one.
	 */
	private int _stateserverEpoch;
	private long _eventCookie;

	/**
	 * Copied into every message header this class builds.
	 */
	private boolean _localHostPresent;

	/**
	 * The auxiliary sessions are queued at once, but the primary joins the queue only inside
	 * registerForEvents, and runnables start only there, so nothing polls before registration.
	 */
	public AsyncEventHandler(final GridMessagingService svc, final SocketSession primaryHandlerSession, final SocketSession[] auxHandlers, final boolean localHostPresent) {
		_svc = svc;
		_localHostPresent = localHostPresent;
		_primaryHandlerSession = primaryHandlerSession;

		_socketSessions = new ConcurrentLinkedQueue<>();
		_socketSessions.addAll(Arrays.asList(auxHandlers));

		// Daemon threads, so the polling loops do not keep the JVM alive.
		_requestPool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "GMS-AsyncEventHandler");
				t.setDaemon(true);
				return t;
			}
		});
		// Sized from the processor count; with 4 available processors the argument is 32.
		_scheduler = new InvokeScheduler(Runtime.getRuntime().availableProcessors() * 8);
	}

	/**
	 * Stores the listener, replacing any earlier one for the same app id, then registers and
	 * starts handling for that id. Either step can throw MessagingException after the params were
	 * already stored.
	 */
	public <K, V> void addCacheEntryExpirationListener(final int appId, Cache<K, V> cache, EventRegistrationReason reason, CacheEntryExpirationHandler<K, V> listener,
			KeyEncoder<K> encoder) throws MessagingException {
		_expirationParams.put(appId, new CacheEntryExpirationParams<K, V>(cache, listener, encoder));
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Adds the factory to existing backing-store params for the app id, or creates params holding
	 * it; the store, erase and exception-handler variants below merge into the same map the same
	 * way, so one app id can carry all of them.
	 */
	public <K, V> void addLoadObjectHandler(final int appId, Cache<K, V> cache, EventRegistrationReason reason, final ValueFactory<K, V> valueFactory, final KeyEncoder<K> keyEncoder)
			throws MessagingException {
		BackingStoreEventParams<K, V> params;
		if (_backingStoreParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			BackingStoreEventParams<K, V> tempParams = (BackingStoreEventParams<K, V>) _backingStoreParams.get(appId);
			params = tempParams;
			params.addValueFactory(valueFactory);
		} else {
			params = new BackingStoreEventParams<K, V>(cache, valueFactory, keyEncoder);
		}

		// When the params already existed this puts the same object back, leaving the entry
		// unchanged.
		_backingStoreParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Same merge pattern as addLoadObjectHandler, for a store handler used by write-behind events.
	 */
	public <K, V> void addStoreObjectHandler(final int appId, final Cache<K, V> cache, EventRegistrationReason reason, final CacheEntryStoreHandler<K, V> storeHandler, final KeyEncoder<K> keyEncoder)
			throws MessagingException {

		BackingStoreEventParams<K, V> params;
		if (_backingStoreParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			BackingStoreEventParams<K, V> tempParams = (BackingStoreEventParams<K, V>) _backingStoreParams.get(appId);
			params = tempParams;
			params.addStoreHandler(storeHandler);
		} else {
			params = new BackingStoreEventParams<K, V>(cache, storeHandler, keyEncoder);
		}

		_backingStoreParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Same merge pattern, for an erase handler used by erase-behind events.
	 */
	public <K, Y> void addEraseObjectHandler(final int appId, final Cache<K, Y> cache, EventRegistrationReason reason, final CacheEntryEraseHandler<K, Y> eraseHandler, final KeyEncoder<K> keyEncoder)
			throws MessagingException {
		BackingStoreEventParams<K, Y> params;
		if (_backingStoreParams.containsKey(appId)) {
			@SuppressWarnings({ "unchecked" })
			BackingStoreEventParams<K, Y> tempParams = (BackingStoreEventParams<K, Y>) _backingStoreParams.get(appId);
			params = tempParams;
			params.addEraseHandler(eraseHandler);
		} else {
			params = new BackingStoreEventParams<K, Y>(cache, eraseHandler, keyEncoder);
		}

		_backingStoreParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Records the exception handler in both the backing-store params and the method-invocation
	 * params for the app id. Unlike the other add methods it sends nothing to the server and
	 * declares no MessagingException, relying on another add call to register and start handling.
	 */
	public <K, V> void addEventDeliveryExceptionHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, EventDeliveryExceptionHandler<K, V> exceptionHandler, KeyEncoder<K> keyEncoder) {
		BackingStoreEventParams<K, V> params;
		if (_backingStoreParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			BackingStoreEventParams<K, V> tempParams = (BackingStoreEventParams<K, V>) _backingStoreParams.get(appId);
			params = tempParams;
			params.addExceptionHandler(exceptionHandler);
		} else
			params = new BackingStoreEventParams<K, V>(cache, exceptionHandler, keyEncoder);

		_backingStoreParams.put(appId, params);

		// Params created here hold only the reason and the exception handler until another add
		// call merges more into them.
		MethodInvocationParams<K, V, ?, ?> methodInvocationParams;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, ?, ?> tempParams = (MethodInvocationParams<K, V, ?, ?>) _methodInvocationParams.get(appId);
			methodInvocationParams = tempParams;
			methodInvocationParams.addExceptionHandler(reason, exceptionHandler);
		} else
			methodInvocationParams = new MethodInvocationParams<K, V, Object, Object>(cache, keyEncoder, reason, exceptionHandler);

		_methodInvocationParams.put(appId, methodInvocationParams);

	}

	/**
	 * Adds a posted-event handler under the given reason, merging into existing method-invocation
	 * params for the app id.
	 */
	public <K, V> void addPostedEventHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, PostedEventHandler<K> eventHandler, KeyEncoder<K> keyEncoder) throws MessagingException {
		MethodInvocationParams<K, V, ?, ?> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, ?, ?> tempParams = (MethodInvocationParams<K, V, ?, ?>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addPostEventHandler(reason, eventHandler);
		} else
			params = new MethodInvocationParams<K, V, Object, Object>(cache, keyEncoder, reason, eventHandler);

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Same as the overload above, with an exception handler stored alongside the posted-event
	 * handler.
	 */
	public <K, V> void addPostedEventHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, PostedEventHandler<K> eventHandler, KeyEncoder<K> keyEncoder,
			EventDeliveryExceptionHandler<K, V> exceptionHandler) throws MessagingException {
		MethodInvocationParams<K, V, ?, ?> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, ?, ?> tempParams = (MethodInvocationParams<K, V, ?, ?>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addPostEventHandler(reason, eventHandler, exceptionHandler);
		} else
			params = new MethodInvocationParams<K, V, Object, Object>(cache, keyEncoder, reason, eventHandler, exceptionHandler);

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * The handler name is hashed to an invoke op; handleInvoke looks up the registration reason by
	 * the op carried in each Invoke event. A null paramHolder is replaced by an
	 * UndefinedParamHolder.
	 */
	public <K, V, P> void addForEachEventHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, String handlerName, CacheEntryForEachHandler<K, V, P> eventHandler, KeyEncoder<K> keyEncoder,
			ParamHolder<P> paramHolder) throws MessagingException {
		long invokeOp = StringUtils.hashInvokeString(handlerName);
		MethodInvocationParams<K, V, P, ?> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, P, ?> tempParams = (MethodInvocationParams<K, V, P, ?>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addForEachEventHandler(invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<>() : paramHolder);
		} else
			params = new MethodInvocationParams<K, V, P, Object>(cache, keyEncoder, reason, invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Same as addForEachEventHandler, for reduce handlers, which both handleInvoke and handleMerge
	 * schedule.
	 */
	public <K, V, P, R> void addReduceEventHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, String handlerName, CacheEntryReduceHandler<K, V, P, R> eventHandler, KeyEncoder<K> keyEncoder,
			ParamHolder<P> paramHolder) throws MessagingException {
		long invokeOp = StringUtils.hashInvokeString(handlerName);
		MethodInvocationParams<K, V, P, R> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, P, R> tempParams = (MethodInvocationParams<K, V, P, R>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addReduceEventHandler(invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<>() : paramHolder);
		} else
			params = new MethodInvocationParams<K, V, P, R>(cache, keyEncoder, reason, invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Registers a single-object handler under the hashed name; handleSingleInvoke schedules a
	 * SingleInvoke event when hasHandler finds one for its op, or when the event is flagged as
	 * SMI.
	 */
	public <K, V, P, R> void addSingleMethodInvocationHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, String handlerName,
			CacheEntryMethodInvocationHandler<K, V, P, R> eventHandler, KeyEncoder<K> keyEncoder, ParamHolder<P> paramHolder) throws MessagingException {

		long invokeOp = StringUtils.hashInvokeString(handlerName);

		MethodInvocationParams<K, V, P, R> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, P, R> tempParams = (MethodInvocationParams<K, V, P, R>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addSingleMethodInvocationHandler(invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);
		} else
			params = new MethodInvocationParams<K, V, P, R>(cache, keyEncoder, reason, invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * Overload without a handler name: no invoke op is computed and the handler is passed to
	 * MethodInvocationParams on its own.
	 */
	public <K, V, P, R> void addSingleMethodInvocationHandler(int appId, Cache<K, V> cache, EventRegistrationReason reason, CacheEntryMethodInvocationHandler<K, V, P, R> eventHandler,
			KeyEncoder<K> keyEncoder, ParamHolder<P> paramHolder) throws MessagingException {

		MethodInvocationParams<K, V, P, R> params;
		if (_methodInvocationParams.containsKey(appId)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, P, R> tempParams = (MethodInvocationParams<K, V, P, R>) _methodInvocationParams.get(appId);
			params = tempParams;
			params.addSingleMethodInvocationHandler(eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);
		} else {
			params = new MethodInvocationParams<K, V, P, R>(cache, keyEncoder, reason, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);
		}

		_methodInvocationParams.put(appId, params);
		registerForEvents();
		startAppEventHandling(appId);
	}

	/**
	 * New params for this id are built with a null cache and key encoder and the ReduceHandler
	 * reason; event handling is then started for the fixed id rather than for a cache's app id.
	 */
	@SuppressWarnings("unused")
	public <K, V, P, R> void addInvokeOnceHandler(String handlerName, final int igId, CacheEntryReduceHandler<K, V, P, R> eventHandler, ParamHolder<P> paramHolder) throws MessagingException {
		long invokeOp = StringUtils.hashInvokeString(handlerName);
		MethodInvocationParams<K, V, P, R> params;
		// Invoke-once handlers are all kept under one fixed app id.
		if (_methodInvocationParams.containsKey(Constants.MGTI_APPID_INVOKE_ONCE)) {
			@SuppressWarnings("unchecked")
			MethodInvocationParams<K, V, P, R> tempParams = (MethodInvocationParams<K, V, P, R>) _methodInvocationParams.get(Constants.MGTI_APPID_INVOKE_ONCE);
			params = tempParams;
			params.addReduceEventHandler(invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<>() : paramHolder);
		} else
			params = new MethodInvocationParams<K, V, P, R>(null, null, EventRegistrationReason.ReduceHandler, invokeOp, eventHandler, paramHolder == null ? new UndefinedParamHolder<P>() : paramHolder);

		_methodInvocationParams.put(Constants.MGTI_APPID_INVOKE_ONCE, params);
		registerForEvents();
		startAppEventHandling(Constants.MGTI_APPID_INVOKE_ONCE);
	}

	/**
	 * Only one multiplexer may be set; a second call throws even with the same instance.
	 */
	public void registerInvocationGridSignalMultiplexer(final InvocationGridSignalMultiplexer multiplexer) {
		if (_multiplexer != null)
			throw new IllegalArgumentException("Multiplexer already registered.");
		_multiplexer = multiplexer;
	}

	/**
	 * The primary session's reply supplies the epoch and cookie, which are then sent to each
	 * auxiliary session before the runnables start. Returns at once while _registered is true, so
	 * repeated add calls register only once per cycle.
	 */
	public void registerForEvents() throws MessagingException {
		if (_registered) {
			_logger.info("Already registered for events; returning...");
			return;
		}
		// A refresh that found no primary session leaves it null; registration then fails and is
		// retried, as when its request fails. The session is read once, so a refresh that clears
		// it meanwhile fails this registration the same way instead of with a NullPointerException.
		SocketSession primaryHandlerSession = _primaryHandlerSession;
		if (primaryHandlerSession == null)
			throw new MessagingException("Couldn't register for events; retry request.");

		_logger.trace("Primary handler registering for events.");
		// false marks the primary request; auxiliary requests below pass true together with the
		// epoch and cookie just received.
		RegisterForEventsRequest request = new RegisterForEventsRequest(false);
		MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_ASYNC_REQ_MSG);
		header.setLocalHostPresent(_localHostPresent);
		request.init(header);

		RegisterForEventsReply reply;
		try {

			reply = primaryHandlerSession.sendRecieveSync(request);

			// WrongClient is reported with a message containing "refused", which gatewaysRefreshed
			// matches to request a refresh instead of retrying this server.
			if (reply.getRequestStatus() == RequestStatus.WrongClient)
				throw new MessagingException("Registration refused; try another server.");

			// Any other non-Success status is a retryable failure, and _registered stays false.
			if (reply.getRequestStatus() != RequestStatus.Success)
				throw new MessagingException("Couldn't register for events; retry request.");

			// Stored before any auxiliary request, since those requests and every later runnable
			// request carry these values.
			_stateserverEpoch = reply.getStateServerEpoch();
			_eventCookie = reply.getStateServerEventCookie();

			// Only sessions whose id contains "aux", in any letter case, are sent the auxiliary
			// request, and their replies are not checked. On first registration the queue holds
			// just the auxiliary sessions from the constructor.
			for (SocketSession session : _socketSessions) {
				if (session.getId().toLowerCase().contains("aux")) {
					// Each request gets a fresh header; the previous one is recycled first, so
					// after the loop only the last header is still held.
					header.recycle();

					header = MessageHeader.get(MessageTypes.CLMSG_ASYNC_REQ_MSG);
					request = new RegisterForEventsRequest(true, _stateserverEpoch, _eventCookie);
					request.init(header);
					header.setLocalHostPresent(_localHostPresent);
					session.sendRecieveSync(request);
				}
			}

			// Recycles whichever header was used last, which is the primary's when no auxiliary
			// request was sent.
			header.recycle();
			_logger.trace("Auxiliary handlers registered for events.");

			this._registered = true;
			// After a refresh gatewaysRefreshed has already queued the primary session, so this
			// check keeps it from getting a second runnable.
			if (!_socketSessions.contains(_primaryHandlerSession))
				_socketSessions.add(_primaryHandlerSession);

			// Starts one runnable per queued session, the primary included.
			startEventHandlingThreads();

		} catch (IOException ioe) {
			// Transport and decode failures become a MessagingException whose message contains
			// neither "refused" nor "epoch", so gatewaysRefreshed retries them.
			_logger.warn(ioe.getMessage());
			throw new MessagingException("Couldn't register for events, retrying.", ioe);
		} catch (MessageDeserializationException mde) {
			_logger.error(mde.getMessage());
			throw new MessagingException("Couldn't register for events, retrying.", mde);
		}
	}

	/**
	 * Asks the server, through the service and the primary session's address, to start delivering
	 * events for the app id. The request is sent even when the id is already recorded; only the
	 * log line differs.
	 */
	void startAppEventHandling(int appId) throws MessagingException {
		_logger.info("Requesting event handling for: " + appId);
		if (_registeredAppIds.contains(appId))
			_logger.info("AppID already registered.");

		// Uses the epoch and cookie from the last registration; every caller runs
		// registerForEvents before this.
		StartAppEventHandlingRequest request = new StartAppEventHandlingRequest(appId, _stateserverEpoch, _eventCookie);
		try {
			CompletableFuture<StartAppEventHandlingReply> future = _svc.sendRequestAsync(request, _primaryHandlerSession.getSocketAddress());

			// Blocks with no timeout until the reply arrives.
			StartAppEventHandlingReply reply = future.get();

			if (reply == null) {
				_logger.warn("Couldn't connect to existing event handling session; retrying.");
				throw new MessagingException("Couldn't connect to existing event handling session.");
			}

			if (reply.getStatus() == RequestStatus.Success) {
				_logger.info("Event handling started for appId: " + appId);
				_registeredAppIds.add(appId);
			} else if (reply.getStatus() == RequestStatus.WrongEpoch) {
				// The stored epoch is stale: clearing _registered lets the next registerForEvents
				// run in full, and the message contains "epoch", which gatewaysRefreshed matches
				// to request a new refresh.
				_registered = false;
				throw new MessagingException("Couldn't start app event handling; epoch changed server: " + reply.getStateServerEpoch() + " client: " + _stateserverEpoch);
			} else if (reply.getStatus() != RequestStatus.Success)
				throw new MessagingException("Couldn't start app event handling; retrying." + reply.getStatus());

		} catch (Exception e) {
			// MessagingExceptions thrown above pass through unchanged so their message text
			// survives for matching; anything else, including an interruption or
			// ExecutionException from the future, is wrapped.
			if (e instanceof MessagingException)
				throw (MessagingException) e;
			throw new MessagingException("Couldn't start app event handling; retrying.", e);
		}
	}

	/**
	 * The invocation grid id is narrowed to int and then used in place of an app id.
	 */
	public void registerForInvocationGridEvents(long igId) throws MessagingException {
		registerForEvents();
		startIgAppEventHandling((int) igId);
	}

	/**
	 * Like startAppEventHandling, but returns at once for an id already recorded and adds an
	 * object key built from the grid id to the request.
	 */
	void startIgAppEventHandling(final int igId) throws MessagingException {
		_logger.info("Requesting event handling for invocation grid " + igId);
		if (_registeredAppIds.contains(igId)) {
			_logger.info("IG ID already registered.");
			return;
		}

		StartAppEventHandlingRequest request = new StartAppEventHandlingRequest(igId, _stateserverEpoch, _eventCookie, InvocationGridDeploymentHelper.createIgObjectKey(igId));
		try {
			CompletableFuture<StartAppEventHandlingReply> future = _svc.sendRequestAsync(request, _primaryHandlerSession.getSocketAddress());
			StartAppEventHandlingReply reply = future.get();
			// A null reply or any status other than Success is a failure. WrongEpoch also clears
			// _registered, as in startAppEventHandling, so the next registerForEvents re-registers.
			if (reply != null && reply.getStatus() == RequestStatus.Success) {
				_logger.info("Started event handling for " + igId);
			} else {
				if (reply != null && reply.getStatus() == RequestStatus.WrongEpoch)
					_registered = false;
				_logger.warn("Couldn't connect to existing event handling session.");
				throw new MessagingException("Couldn't connect to existing event handling session.");
			}
		} catch (Exception e) {
			// This catch also receives the MessagingException thrown just above, so every failure
			// leaves with the same message and no cause attached.
			_logger.warn("Couldn't connect to existing event handling session.");
			throw new MessagingException("Couldn't connect to existing event handling session.");
		}
	}

	/**
	 * With a multiplexer, the local invocation grid is either stopped or re-registered on the
	 * current sessions. Without one, a registration with no stopped runnable is kept as is.
	 * Otherwise every session and runnable is replaced from the pool, and registration and app
	 * handling are retried.
	 */
	@Override
	public void gatewaysRefreshed(SocketPool pool) {
		_logger.info("Gateways refreshed. Cleaning up handlers.");

		// One counter serves both retry loops and is reset between them; a loop throws once the
		// count already exceeds 20, that is on the 22nd failure.
		int registrationRetries = 0;
		int maxRegistrationRetries = 20;

		if (_multiplexer != null) {

			// Without a local host the grid worker is stopped and no re-registration is attempted.
			if (!pool.isLocalHostPresent()) {
				// stop the worker.
				_multiplexer.handleInvocationGridEvent(ServerEvent.InvocationWorkerStop, null);
				return;
			} else {

				// With no runnable started yet, or none left after a failed registration, the local
				// IG must re-register. Otherwise only the first one is checked to decide that.
				if (_asyncHandler.isEmpty() || _asyncHandler.get(0).isStopped()) {
					// Clearing the flag before stopping the runnables makes
					// registerForInvocationGridEvents run a full registerForEvents, which starts
					// new runnables on the existing sessions; sessions are not replaced on this
					// path.
					_registered = false;
					_logger.info("Gatways refreshed. Local IG is surviving; requires re-registering");
					stopEventHandlingThreads();

					// Retries every 100 ms: failures 1 to 21 each sleep and raise the count to 21,
					// and the 22nd sees 21 > 20 and throws IllegalStateException out of this
					// method after about 2.1 s of sleeping. An interrupted sleep is swallowed and
					// not counted.
					while (true) {
						try {
							registerForInvocationGridEvents(_multiplexer.getInvocationGridId());
							registrationRetries = 0;
							break;
						} catch (MessagingException me) {
							try {
								if (registrationRetries > maxRegistrationRetries)
									throw new IllegalStateException("Couldn't register for events after " + maxRegistrationRetries + " retries.");

								Thread.sleep(100);
								registrationRetries++;
							} catch (InterruptedException ie) {
							}
						}
					}
				}
				// Reached after a successful re-registration or when the first runnable is still
				// running; in both cases no sessions are rebuilt.
				_logger.info("Gatways refreshed. Local IG is surviving.");
				return;
			}
		} else {
			// Keeps the connection only while registered with no stopped runnable; with no
			// runnables, stopped stays false and _registered alone decides.
			boolean stopped = false;

			for (AsyncRequestRunnable runnable : _asyncHandler)
				stopped |= runnable._isStopped;

			if (!(stopped || !_registered)) {
				_logger.info("Gateways refreshed; existing connection still in use.");
				return;
			}
		}

		// Sessions are closed before the runnables are told to stop, and stopEventHandlingThreads
		// then waits until every loop has ended.
		_registered = false;

		closeAll();
		stopEventHandlingThreads();

		// When the pool has no async session another refresh is requested, and this one ends with
		// an empty session queue and no runnables.
		_primaryHandlerSession = pool.getAsyncEventHandlerSession();
		if (_primaryHandlerSession == null) {
			_svc.refreshGatewaysAsync("aeh:phs");
			return;
		}
		// Auxiliary sessions are looked up by the primary's address. The primary is queued here,
		// so registerForEvents does not queue it again.
		SocketSession[] auxiliarySessions = pool.getAsyncEventHandlerAuxiliarySessions(_primaryHandlerSession.getSocketAddress());
		_socketSessions.addAll(Arrays.asList(auxiliarySessions));
		_socketSessions.add(_primaryHandlerSession);

		_logger.info("New handler and auxiliary handlers created. Registering.");

		// Retries as in the grid path, except that a "refused" message, produced for a WrongClient
		// reply, requests a refresh and ends this call, and running out of retries also clears
		// _registered and requests a refresh before throwing.
		while (true) {
			try {
				registerForEvents();
			} catch (MessagingException me) {
				if (me.getMessage().contains("refused")) {
					_registered = false;
					_svc.refreshGatewaysAsync("aeh:wc");
					return;
				}

				try {
					if (registrationRetries > maxRegistrationRetries) {
						_registered = false;
						_svc.refreshGatewaysAsync("aeh:rr");
						throw new IllegalStateException("Couldn't register for events after " + maxRegistrationRetries + " retries.");
					}

					Thread.sleep(100);
					registrationRetries++;
				} catch (InterruptedException ie) {
				}

				continue;
			}

			break;
		}

		registrationRetries = 0;

		_logger.info("Async event handler refreshed.");

		// Restarts handling for each recorded app id in turn. A message containing "epoch",
		// produced for a WrongEpoch reply, requests a refresh and abandons the remaining ids.
		// Other failures retry with the shared counter, which is not reset between ids, so the
		// 22nd failure across all ids throws.
		for (Integer appId : _registeredAppIds) {
			_logger.info("Starting app event handling for appId " + appId);
			while (true) {
				try {
					startAppEventHandling(appId);
				} catch (MessagingException me) {
					_logger.error(me);

					if (me.getMessage().contains("epoch")) {
						_registered = false;
						_svc.refreshGatewaysAsync("aeh:saeh");
						return;
					}

					try {
						if (registrationRetries > maxRegistrationRetries) {
							_registered = false;
							_svc.refreshGatewaysAsync("aeh:saehr");
							throw new IllegalStateException("Couldn't start app event handling after " + maxRegistrationRetries + " retries.");
						}

						Thread.sleep(100);
						registrationRetries++;
					} catch (InterruptedException ie) {
					}

					continue;
				}

				break;
			}

		}
	}

	/**
	 * Closes each queued session and empties the queue so that gatewaysRefreshed can refill it
	 * from the pool.
	 */
	private void closeAll() {
		_logger.trace("Closing old event sessions.");
		try {
			for (SocketSession session : _socketSessions) {
				session.close();
				session = null;
			}
			_socketSessions.clear();
		} catch (Exception ex) {
		}
		_logger.trace("All old event sessions closed.");
	}

	/**
	 * Repeatedly clears every runnable's running flag and counts the stopped ones until all report
	 * stopped; with no runnables the loop ends at once, since 0 equals the size. A runnable
	 * blocked in sendRecieveSync is counted only after that call returns or throws and its loop
	 * exits.
	 */
	private void stopEventHandlingThreads() {
		_logger.trace("Interrupting handlers.");

		int numStopped;
		do {
			for (AsyncRequestRunnable runnable : _asyncHandler)
				runnable.setRunning(false);

			numStopped = 0;

			for (AsyncRequestRunnable runnable : _asyncHandler)
				if (runnable.isStopped())
					numStopped++;

		} while (numStopped != _asyncHandler.size());

		// Both lists are cleared only once every runnable has stopped, so
		// startEventHandlingThreads begins from empty lists.
		_asyncEventThreads.clear();
		_asyncHandler.clear();

		_logger.trace("Handlers stopped.");
	}

	/**
	 * Submits one runnable per queued session; any beyond the four pool threads wait in the pool's
	 * queue.
	 */
	private void startEventHandlingThreads() {
		_logger.trace("Starting event handler threads.");

		// Start the runnables
		for (SocketSession session : _socketSessions) {

			AsyncRequestRunnable runnable = new AsyncRequestRunnable(session);
			Future<?> future = AsyncEventHandler.this._requestPool.submit(runnable);
			_asyncEventThreads.add(future);
			_asyncHandler.add(runnable);
		}

		_logger.trace("Event handler threads started and processing events.");
	}

	/**
	 * Long-polling loop for one session: each request acknowledges the previous event, each reply
	 * carries at most one event key, and that event is handled before the next request.
	 */
	private class AsyncRequestRunnable implements Runnable {

		private final SocketSession _session;
		/**
		 * Set true when run starts and false by setRunning or a failure; checked once per
		 * iteration.
		 */
		private AtomicBoolean _running = new AtomicBoolean(false);

		/**
		 * Volatile because gatewaysRefreshed and stopEventHandlingThreads read it from other
		 * threads.
		 */
		private volatile boolean _isStopped = false;

		public AsyncRequestRunnable(final SocketSession session) {
			_session = session;
		}

		@Override
		public void run() {
			_running.set(true);

			_logger.info("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] started.");

			// Keep our key and response for the next request.
			ObjectKey lastKey = null;
			// The first request acknowledges nothing: a null key with CLMSG_ASYNC_NULL.
			AsyncEventResponse lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;

			while (_running.get()) {

				MessageHeader header = MessageHeader.get();
				header.setLocalHostPresent(_localHostPresent);

				// Reads the cookie anew on every iteration, so a value stored by a later
				// registration is picked up.
				AsyncEventRequest request = new AsyncEventRequest(_eventCookie, lastKey, lastResponse);
				request.init(header);

				try {
					AsyncEventReply reply = _session.sendRecieveSync(request);
					// header now refers to the reply's header; the finally block recycles
					// whichever header it holds.
					header = reply.header();
					int epoch = reply.getStateServerEpoch();
					// A mismatch is raised as IOException so it takes the IO path below: the loop
					// stops, any grid worker is stopped and a refresh is requested. With a stored
					// epoch of 3 and a reply epoch of 4, this runnable exits.
					if (epoch != _stateserverEpoch)
						throw new IOException("epoch changed; wait to be restarted. server " + epoch + " client: " + _stateserverEpoch);

					_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] reply received, checking key", _session.getId(), Thread.currentThread().getId());

					lastKey = reply.getKey();

					// if the key is null there were no events to process
					if (lastKey == null) {
						_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] Eventing is active, but no event fired in last eventing period.",
								_session.getId(), Thread.currentThread().getId());

						// Resets both, so the next request acknowledges nothing.
						lastKey = null;
						lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;

					} else {

						// Each case sets lastResponse, which the next request sends back together
						// with lastKey.
						ServerEvent serverEvent = reply.getEventCode();
						switch (serverEvent) {
						case ObjectTimeout:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] Object timeout.");
							// Expiration is the only event whose handler result goes back to the
							// server; it is NotHandled when no listener exists for the key's app
							// id.
							lastResponse = AsyncEventResponse.fromObjectDisposition(handleExpiration(lastKey));
							break;
						// Backing-store events are acknowledged with CLMSG_ASYNC_NULL, and their
						// handler runs on this thread before the next request.
						case RefreshAhead:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] refresh ahead.");
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							handleRefreshAhead(lastKey);
							break;
						case WriteBehind:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] write behind.");
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							handleWriteBehind(lastKey);
							break;
						case EraseBehind:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] erase behind.");
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							handleEraseBehind(lastKey);
							break;
						// Invoke-type events are handed to the scheduler and acknowledged as
						// started after scheduling.
						case SingleInvoke:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] singleinvoke.");
							handleSingleInvoke(reply, _svc, epoch);
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_INVOKESTARTED;
							break;
						case Invoke:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] invoke.");
							handleInvoke(reply, _svc, epoch);
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_INVOKESTARTED;
							break;

						case Merge:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] merge.");
							handleMerge(reply, _svc, epoch);
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_INVOKESTARTED;
							break;
						// Simulation time, interval and flags from the reply go to the
						// multiplexer; without one the signal is only logged.
						case InvocationWorkerSignalSimulationRun:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] simulation run.");
							if (_multiplexer != null)
								_multiplexer.handleInvocationGridEvent(serverEvent, new RunSimulationEventArgs(reply.getSimulationTime(), reply.getSimulationInterval(), reply.getSimulationFlags()));
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							break;

						case InvocationWorkerStop:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] stop IG.");
							if (_multiplexer != null)
								_multiplexer.handleInvocationGridEvent(serverEvent, null);
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							break;

						// These signals are forwarded with no event arguments.
						case InvocationWorkerSignal:
						case InvocationWorkerSignalMeta:
						case InvocationWorkerSignalSimulationRekey:
						case InvocationWorkerSignalStartMessageRecording:
						case InvocationWorkerSignalStopMessageRecording:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] Signal ig: " + serverEvent.name());
							if (_multiplexer != null)
								_multiplexer.handleInvocationGridEvent(serverEvent, null);
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							break;

						// Acknowledged with no further action.
						case InvocationWorkerSignalNotifyEh:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] signal notify.", _session.getId(), Thread.currentThread().getId());
							lastResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
							break;

						// An unlisted event leaves lastResponse at its value from the previous
						// event, while lastKey already holds the new key.
						default:
							_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] unhandled server event: " + serverEvent);
						}
					}
				} catch (IOException ioe) {
					// IO failures, including the epoch mismatch above, end the loop; both branches
					// stop the grid worker when a multiplexer is set, and a refresh is requested
					// in every case.
					_running.set(false);

					_logger.warn(ioe.getMessage());
					if (_svc.isLocalHostPresent() && _multiplexer != null) {
						// Local host is present however. Discard IG.

						_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] exiting IG worker; communication issue with server.");

						_multiplexer.handleInvocationGridEvent(ServerEvent.InvocationWorkerStop, null);
					} else if (_multiplexer != null) {
						_logger.trace("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] exiting IG worker; local host missing.");
						_multiplexer.handleInvocationGridEvent(ServerEvent.InvocationWorkerStop, null);
					}

					_svc.refreshGatewaysAsync("aehIoe");
					break;

				} catch (Exception e) {
					// A runnable that was told to stop by setRunning(false) does not request
					// another refresh when its request then fails. Otherwise it marks itself
					// stopped first, so that the refresh restarts it.
					if (_running.getAndSet(false)) {
						_isStopped = true;
						_svc.refreshGatewaysAsync("aehE");
					}
					_logger.error(e.getMessage());
					_logger.error("AsyncEventHandler[" + _session.getId() + "," + Thread.currentThread().getId() + "] Unexpected exception thrown.", e);

					break;
				} finally {
					// Runs on every iteration, including those ended by either catch.
					header.recycle();
				}
			}

			// Logged on every exit, including a stop requested through setRunning.
			_logger.error("Exiting runnable " + _session.getId());

			// Set once the loop ends, if the catch-all above has not set it. stopEventHandlingThreads
			// waits on this flag.
			_isStopped = true;
		}

		/**
		 * Called by stopEventHandlingThreads; takes effect at the next loop check.
		 */
		public void setRunning(boolean running) {
			_running.set(running);
		}

		public boolean isStopped() {
			return this._isStopped;
		}

		/**
		 * Looks up the listener by the key's app id and returns its disposition for the raw key
		 * bytes.
		 */
		private CacheEntryDisposition handleExpiration(final ObjectKey key) {
			final int appId = key.getAppId();
			final CacheEntryExpirationParams<?, ?> params = _expirationParams.get(appId);

			if (params != null) {
				return params.handleEvent(key.getKeyBytes());
			} else {
				_logger.warn("Received expiration event for app id " + appId + " but no expiration handler found.");
			}

			return CacheEntryDisposition.NotHandled;
		}

		/**
		 * Looks up backing-store params by the key's app id; a missing entry is only logged, and
		 * the event is still acknowledged with CLMSG_ASYNC_NULL.
		 */
		private void handleRefreshAhead(final ObjectKey key) {
			final int appId = key.getAppId();
			final BackingStoreEventParams<?, ?> params = _backingStoreParams.get(appId);

			if (params != null) {
				params.handleRefreshAheadEvent(key.getKeyBytes());
			} else {
				_logger.warn("Client is registered for events and received refresh ahead event for app id " + appId + " but no event handler found.");
			}
		}

		/**
		 * Same lookup as handleRefreshAhead, for erase-behind events.
		 */
		private void handleEraseBehind(final ObjectKey key) {
			final int appId = key.getAppId();
			final BackingStoreEventParams<?, ?> params = _backingStoreParams.get(appId);

			if (params != null) {
				params.handleEraseBehind(key.getKeyBytes());
			} else {
				_logger.warn("Client is registered for events and received erase behind event for app id " + appId + " but no event handler was found.");
			}
		}

		/**
		 * The app id comes from the invoke parameters deserialized from the reply body, not from
		 * the event key. As this runs only for Invoke events, the context gets no key and a false
		 * merge flag.
		 */
		private void handleInvoke(final AsyncEventReply reply, final GridMessagingService svc, final int epoch) throws IOException {
			byte[] invokeParamsAsBytes = reply.getReplyBody();
			InvokeParams invokeParams = InvokeParams.deserialize(invokeParamsAsBytes);

			int appId = invokeParams.getAppId();

			final MethodInvocationParams<?, ?, ?, ?> params = _methodInvocationParams.get(appId);
			final ObjectKey key = reply.getKey();

			final InvokeContext context = new InvokeContext(epoch, invokeParams, (reply.getEventCode() == ServerEvent.SingleInvoke ? key : null), reply.getEventCode() == ServerEvent.Merge);

			// Only ReduceHandler and ForEachHandler registrations are scheduled. Anything else,
			// including an app id with no registration, goes to scheduleNoHandler along with the
			// expected and actual kinds.
			if (params != null && params.getEventRegistrationReason(invokeParams.getInvokeOp()) != null
					&& (params.getEventRegistrationReason(invokeParams.getInvokeOp()) == EventRegistrationReason.ReduceHandler || params.getEventRegistrationReason(invokeParams.getInvokeOp()) == EventRegistrationReason.ForEachHandler))
				_scheduler.schedule(svc, params, context, reply.getKeyStream());
			else {
				// Both strings go to scheduleNoHandler; "null/not registered" covers a missing app
				// id as well as an op with no reason.
				final String expected = "ReduceHandler/ForEachHandler";
				final String actual = params == null || params.getEventRegistrationReason(invokeParams.getInvokeOp()) == null ? "null/not registered" : params.getEventRegistrationReason(invokeParams.getInvokeOp())
						.name();

				_scheduler.scheduleNoHandler(svc, params, context, reply.getKeyStream(), expected, actual);
			}

		}

		/**
		 * Same decoding as handleInvoke; here the event code is SingleInvoke, so the context
		 * carries the event key.
		 */
		private void handleSingleInvoke(final AsyncEventReply reply, final GridMessagingService svc, final int epoch) throws IOException {
			byte[] invokeParamsAsBytes = reply.getReplyBody();
			InvokeParams invokeParams = InvokeParams.deserialize(invokeParamsAsBytes);

			int appId = invokeParams.getAppId();

			final MethodInvocationParams<?, ?, ?, ?> params = _methodInvocationParams.get(appId);
			final ObjectKey key = reply.getKey();

			final InvokeContext context = new InvokeContext(epoch, invokeParams, reply.getEventCode() == ServerEvent.SingleInvoke ? key : null, reply.getEventCode() == ServerEvent.Merge);

			// Scheduled when a single-object handler is registered for the op, or when the event
			// is flagged as an SMI event, even without such a handler or any registration.
			if ((params != null && params.hasHandler(EventRegistrationReason.SingleObjectHandler, invokeParams.getInvokeOp())) || invokeParams.getIsSmiEvent()) {
				_scheduler.schedule(svc, params, context, reply.getKeyStream());
			} else {
				// Names the handler type a SingleInvoke event needs, for scheduleNoHandler to
				// report.
				final String expected = "CacheEntryMethodInvocationHandler";

				final String actual = params == null || params.getEventRegistrationReason(invokeParams.getInvokeOp()) == null ? "null/not registered" : params.getEventRegistrationReason(invokeParams.getInvokeOp())
						.name();

				_scheduler.scheduleNoHandler(svc, params, context, reply.getKeyStream(), expected, actual);
			}
		}

		/**
		 * The merge flag is always true, and the key goes into the context only when its app id
		 * matches the invoke's app id. Only a ReduceHandler registration for the op is scheduled.
		 */
		private void handleMerge(final AsyncEventReply reply, final GridMessagingService svc, final int epoch) throws IOException {
			byte[] invokeParamsAsBytes = reply.getReplyBody();
			InvokeParams invokeParams = InvokeParams.deserialize(invokeParamsAsBytes);

			int appId = invokeParams.getAppId();

			final MethodInvocationParams<?, ?, ?, ?> params = _methodInvocationParams.get(appId);
			final ObjectKey key = reply.getKey();

			final InvokeContext context = new InvokeContext(epoch, invokeParams, key.getAppId() == appId ? key : null, true);

			if (params != null && params.getEventRegistrationReason(invokeParams.getInvokeOp()) != null
					&& (params.getEventRegistrationReason(invokeParams.getInvokeOp()) == EventRegistrationReason.ReduceHandler))
				_scheduler.schedule(svc, params, context, reply.getKeyStream());
			else {
				final String expected = "ReduceHandler";
				final String actual = params == null || params.getEventRegistrationReason(invokeParams.getInvokeOp()) == null ? "null/not registered" : params.getEventRegistrationReason(invokeParams.getInvokeOp())
						.name();

				_scheduler.scheduleNoHandler(svc, params, context, reply.getKeyStream(), expected, actual);
			}
		}

		/**
		 * Same lookup as handleRefreshAhead, passing the key bytes to the write-behind handler.
		 */
		private void handleWriteBehind(final ObjectKey key) {
			final int appId = key.getAppId();
			final BackingStoreEventParams<?, ?> params = _backingStoreParams.get(appId);

			if (params != null) {
				params.handleWriteBehind(key.getKeyBytes());
			} else {
				_logger.warn("Client is registered for events and received write behind event for app id " + appId + " but no event handler was found.");
			}
		}
	}
}
