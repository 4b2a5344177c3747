package com.evtania.client;

import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheEntryEraseHandler;
import com.evtania.client.caching.CacheEntryExpirationHandler;
import com.evtania.client.caching.CacheEntryForEachHandler;
import com.evtania.client.caching.CacheEntryMethodInvocationHandler;
import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.CacheEntryStoreHandler;
import com.evtania.client.caching.EventDeliveryExceptionHandler;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.ParamHolder;
import com.evtania.client.caching.PostedEventHandler;
import com.evtania.client.caching.ValueFactory;
import com.evtania.client.messaging.AsyncEventHandler;
import com.evtania.client.messaging.MessagingException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static class allowing global registration for cache events
 */
public class ServiceEvents {

    private static final Logger _logger = LogManager.getLogger(ServiceEvents.class.getName());

    private static final EventRetryRunnable _retryRunnable = new EventRetryRunnable();
    /**
     * 30000 ms, that is 30 s, is both the delay before the first pass and the gap between passes.
     */
    private static final int RETRY_INTERVAL_MS = 30000;
    /**
     * A single daemon thread runs every retry pass, so passes never overlap, and a JVM that has
     * only this thread left can still exit.
     */
    private static final ScheduledExecutorService _retryService = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SE-RetryThread");
        t.setDaemon(true);
        return t;
    });

    static {
        // The retry pass is scheduled once, when this class is first loaded, not when a
        // registration fails. The first pass runs 30 s after loading, and each later pass starts
        // 30 s after the previous one finishes. A registration that fails 25 s after loading is
        // retried about 5 s later. One that fails just after a pass finishes can wait the full 30
        // s plus however long that pass took.
        _retryService.scheduleWithFixedDelay(_retryRunnable, RETRY_INTERVAL_MS, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Not instantiable; every entry point is a static method.
     */
    private ServiceEvents() {
    }

    /**
     * Allows for registering a CacheEntryExpirationListener for the cache
     *
     * @param cache    The cache to receive cache events for
     * @param listener CacheEntryExpirationListener listening for updates
     * @param <K>      key type for the cache
     * @param <V>      value type for the cache
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setExpirationHandler(Cache<K, V> cache, CacheEntryExpirationHandler<K, V> listener) throws ServiceEventsException {
        // Null arguments are ignored silently. Nothing is registered, queued or logged, and no
        // exception is thrown.
        if (cache == null || listener == null) {
            return;
        }
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.ExpirationHandler, cache, listener);
        // md is reused for the result. Null means the handler is registered, and non-null is the
        // same metadata to queue for retry.
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            // The method returns normally even though the handler is not registered yet. The
            // caller gets no signal that registration is pending, and it takes effect on a later
            // 30 s retry pass.
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets loading crud from a ValueFactory to cache (both sync and async). Also enables ReadThrough and Async ReadThrough.
     * When the data is asynchronously loaded from the store (read) asynchronously the ValueFactory will be invoked to load
     * and update the cache. The lambda should perform those actions.
     *
     * @param cache        Cache to load from store
     * @param valueFactory value factory interface
     * @param <K>          key type
     * @param <V>          value type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setLoadObjectHandler(Cache<K, V> cache, ValueFactory<K, V> valueFactory) throws ServiceEventsException {
        if (cache == null || valueFactory == null) {
            return;
        }
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.LoadHandler, cache, valueFactory);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            // Read-through is enabled here on an immediate success. When registration is deferred,
            // the retry pass enables it once the registration succeeds.
            cache.enableAsyncReadThrough(true);
            cache.enableReadThrough(true);
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets crud storage on the cache (both sync and async). Enables AsyncWriteThrough as well.
     *
     * @param cache        The cache to store to the db
     * @param storeHandler The store handler to be notified on cache changes
     * @param <K>          key type
     * @param <V>          value type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setStoreObjectHandler(Cache<K, V> cache, CacheEntryStoreHandler<K, V> storeHandler) throws ServiceEventsException {
        if (cache == null || storeHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.StoreHandler, cache, storeHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            // As with read-through in setLoadObjectHandler, write-through is enabled here on an
            // immediate success, and by the retry pass for a deferred registration.
            cache.enableAsyncWriteThrough(true);
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets object erase on the cache (both sync and async). Enables AsyncWriteThrough as well.
     *
     * @param cache        The cache to register the erase handler with
     * @param eraseHandler The erase handler to be notified on cache changes
     * @param <K>          key type
     * @param <V>          value type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setEraseObjectHandler(Cache<K, V> cache, CacheEntryEraseHandler<K, V> eraseHandler) throws ServiceEventsException {
        if (cache == null || eraseHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.EraseHandler, cache, eraseHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
            // Here the log line comes before the write-through enable call, unlike
            // setStoreObjectHandler. Nothing depends on that order.
            cache.enableAsyncWriteThrough(true);
        }
    }

    /**
     * Sets message handling on the cache for posted events (both sync and async). Does not enable AsyncWriteThrough.
     *
     * @param cache          The cache to register the handler with
     * @param messageHandler The handler to be notified on messages posted to the cache
     * @param <K>            key type
     * @param <V>            value type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setPostedEventHandler(Cache<K, V> cache, PostedEventHandler<K> messageHandler) throws ServiceEventsException {
        if (cache == null || messageHandler == null) {
            return;
        }
        // Posted events need no write-through or read-through change, so success only logs.
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.PostedEventHandler, cache, messageHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Registers a for each event handler
     *
     * @param cache        The cache to register the handler with
     * @param handlerName  name of the handler
     * @param eventHandler a CacheEntryForEachHandler holding the interface
     * @param <K>          key type
     * @param <V>          value type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setForEachEventHandler(Cache<K, V> cache, String handlerName, CacheEntryForEachHandler<K, V, Void> eventHandler) throws ServiceEventsException {
        // A null or empty handler name is ignored the same way as a null cache or handler. The
        // call returns without registering anything.
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, Void, ?> md = new EventRetryMetadata<>(EventRegistrationReason.ForEachHandler, cache, handlerName, eventHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Registers a for each event handler with a generic param holder object (allows for storing arguments on the consumer or
     * grid side).
     *
     * @param cache        The cache to register the handler with
     * @param handlerName  name of the handler
     * @param eventHandler a CacheEntryForEachHandler holding the interface
     * @param paramHolder  the param holder
     * @param <K>          key type
     * @param <V>          value type
     * @param <P>          param type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, P> void setForEachEventHandler(Cache<K, V> cache, String handlerName, CacheEntryForEachHandler<K, V, P> eventHandler, ParamHolder<P> paramHolder) throws ServiceEventsException {
        // paramHolder is not checked and may be null. It is stored and passed on exactly as given.
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, P, ?> md = new EventRetryMetadata<>(EventRegistrationReason.ForEachHandler, cache, handlerName, eventHandler, paramHolder);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Registers a reduce event handler
     * @param cache        The cache to register the handler with
     * @param handlerName  name of the handler
     * @param eventHandler a CacheEntryReduceHandler holding the interface
     * @param <K>          key type
     * @param <V>          value type
     * @param <R>          result type
     * @throws ServiceEventsException if the grid connection fails
     */

    public static <K, V, R> void setReduceEventHandler(Cache<K, V> cache, String handlerName, CacheEntryReduceHandler<K, V, Void, R> eventHandler) throws ServiceEventsException {
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, Void, R> md = new EventRetryMetadata<>(EventRegistrationReason.ReduceHandler, cache, handlerName, eventHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Registers a reduce event handler with a generic param holder object (allows for storing arguments on the consumer or grid side).
     *
     * @param cache        The cache to register the handler with
     * @param handlerName  name of the handler
     * @param eventHandler a CacheEntryReduceHandler holding the interface
     * @param paramHolder  the param holder
     * @param <K>          key type
     * @param <V>          value type
     * @param <P>          param type
     * @param <R>          result type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, P, R> void setReduceEventHandler(Cache<K, V> cache, String handlerName, CacheEntryReduceHandler<K, V, P, R> eventHandler, ParamHolder<P> paramHolder) throws ServiceEventsException {
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, P, R> md = new EventRetryMetadata<>(EventRegistrationReason.ReduceHandler, cache, handlerName, eventHandler, paramHolder);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets a single object handler on the cache referenced by a method referenced by a runtime name.
     *
     * @param cache        the cache to set the handler on
     * @param handlerName  the handler name
     * @param eventHandler a generic CacheEntryMethodInvocationHandler
     * @param <K>          key type
     * @param <V>          value type
     * @param <R>          return type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, R> void setCacheEntryMethodInvocationHandler(Cache<K, V> cache, String handlerName, CacheEntryMethodInvocationHandler<K, V, Void, R> eventHandler) throws ServiceEventsException {
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, Void, R> md = new EventRetryMetadata<>(EventRegistrationReason.SingleObjectHandler, cache, handlerName, eventHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets a single object handler on the cache without a handler name.
     *
     * @param cache        the cache to set the handler on
     * @param eventHandler a generic CacheEntryMethodInvocationHandler
     * @param <K>          key type
     * @param <V>          value type
     * @param <R>          return type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, R> void setCacheEntryMethodInvocationHandler(Cache<K, V> cache, CacheEntryMethodInvocationHandler<K, V, Void, R> eventHandler) throws ServiceEventsException {
        // This overload takes no handler name. The metadata keeps a null name, which makes
        // registerForEvents use the unnamed registration call.
        if (cache == null || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, Void, R> md = new EventRetryMetadata<>(EventRegistrationReason.SingleObjectHandler, cache, eventHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets a single object handler on the cache referenced by a method referenced by a runtime name.
     *
     * @param cache        the cache to set the handler on
     * @param handlerName  the handler name
     * @param eventHandler a generic CacheEntryMethodInvocationHandler
     * @param paramHolder  a ParamHolder that allows passing parameters to the handler
     * @param <K>          key type
     * @param <V>          value type
     * @param <P>          parameter type
     * @param <R>          return type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, P, R> void setCacheEntryMethodInvocationHandler(Cache<K, V> cache, String handlerName, CacheEntryMethodInvocationHandler<K, V, P, R> eventHandler, ParamHolder<P> paramHolder) throws ServiceEventsException {
        if (cache == null || handlerName == null || handlerName.isEmpty() || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, P, R> md = new EventRetryMetadata<>(EventRegistrationReason.SingleObjectHandler, cache, handlerName, eventHandler, paramHolder);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets a single object handler on the cache without a handler name.
     *
     * @param cache        the cache to set the handler on
     * @param eventHandler a generic CacheEntryMethodInvocationHandler
     * @param paramHolder  a ParamHolder that allows passing parameters to the handler
     * @param <K>          key type
     * @param <V>          value type
     * @param <P>          parameter type
     * @param <R>          return type
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V, P, R> void setCacheEntryMethodInvocationHandler(Cache<K, V> cache, CacheEntryMethodInvocationHandler<K, V, P, R> eventHandler, ParamHolder<P> paramHolder) throws ServiceEventsException {
        if (cache == null || eventHandler == null) {
            return;
        }
        EventRetryMetadata<K, V, P, R> md = new EventRetryMetadata<>(EventRegistrationReason.SingleObjectHandler, cache, eventHandler, paramHolder);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Sets an event delivery exception handler on the cache.
     *
     * @param cache            The cache to register the exception handler with
     * @param exceptionHandler The handler to add to the cache - will be notified on exceptions that occur during delivery to the consumer
     * @throws ServiceEventsException if the grid connection fails
     */
    public static <K, V> void setEventDeliveryExceptionHandler(Cache<K, V> cache, EventDeliveryExceptionHandler<K, V> exceptionHandler) throws ServiceEventsException {
        if (cache == null || exceptionHandler == null) {
            return;
        }
        // Registration of the exception handler follows the same deferred-retry path as the other
        // handlers.
        EventRetryMetadata<K, V, ?, ?> md = new EventRetryMetadata<>(EventRegistrationReason.EventDeliveryExceptionHandler, cache, exceptionHandler);
        md = registerForEvents(md);
        if (md != null) {
            _logger.trace("Scheduling cache listener for retry service.");
            _retryRunnable.scheduleForEventRegistrationRetry(md);
        } else {
            _logger.info("Cache registered for events.");
        }
    }

    /**
     * Handles general registration logic for events, dispatching to the async event handler by registration reason.
     *
     * @param metadata The metadata holding the event information
     * @param <K>      key type
     * @param <V>      value type
     * @param <P>      parameter type
     * @param <R>      return type
     * @return null if registered, otherwise the metadata to retry later
     * @throws ServiceEventsException if the grid connection fails or the reason is unknown
     */
    private static <K, V, P, R> EventRetryMetadata<K, V, P, R> registerForEvents(EventRetryMetadata<K, V, P, R> metadata) throws ServiceEventsException {
        // Returns null when the handler was handed to the async event handler, and returns the
        // same metadata when the caller should queue it for another try. Only a
        // GridConnectException, or a reason the switch does not list, escapes as
        // ServiceEventsException. This same method runs on the caller's thread for the first
        // attempt and on the retry thread afterwards, so it must stay free of per-call state.
        try {
            Cache<K, V> cache = metadata.getCache();
            // This reads the expiration listener for every reason. It is null unless the reason is
            // ExpirationHandler, and only that case uses it.
            CacheEntryExpirationHandler<K, V> listener = metadata.getListener();
            int appId = cache.getAppId();
            KeyEncoder<K> keyEncoder = cache.getKeyEncoder();
            // The cast requires the cache's connection to be a GridConnectionImpl. Any other
            // implementation fails here with a ClassCastException, which is not caught and reaches
            // the caller.
            GridConnectionImpl connection = (GridConnectionImpl) cache.getGridConnection();
            AsyncEventHandler handler = connection.acquireAsyncEventHandler();
            EventRegistrationReason reason = metadata.getEventRegistrationReason();
            // A null handler from acquireAsyncEventHandler is not an error. The registration is
            // deferred and the retry thread tries again on its next pass.
            if (handler != null) {
                switch (reason) {
                    case ExpirationHandler:
                        handler.addCacheEntryExpirationListener(appId, cache, reason, listener, keyEncoder);
                        return null;
                    case StoreHandler:
                        handler.addStoreObjectHandler(appId, cache, reason, metadata.getStoreHandler(), keyEncoder);
                        return null;
                    case LoadHandler:
                        handler.addLoadObjectHandler(appId, cache, reason, metadata.getValueFactory(), keyEncoder);
                        return null;
                    case EraseHandler:
                        handler.addEraseObjectHandler(appId, cache, reason, metadata.getEraseHandler(), keyEncoder);
                        return null;
                    case PostedEventHandler:
                        handler.addPostedEventHandler(appId, cache, reason, metadata.getPostHandler(), keyEncoder);
                        return null;
                    case ForEachHandler:
                        handler.addForEachEventHandler(appId, cache, reason, metadata.getHandlerName(), metadata.getForEachHandler(), keyEncoder, metadata.getParamHolder());
                        return null;
                    case ReduceHandler:
                        handler.addReduceEventHandler(appId, cache, reason, metadata.getHandlerName(), metadata.getReduceHandler(), keyEncoder, metadata.getParamHolder());
                        return null;
                    case SingleObjectHandler:
                        // A null handler name selects the unnamed overload. The named public
                        // setters reject null or empty names before building metadata, so a name
                        // here is never empty.
                        if (metadata.getHandlerName() != null) {
                            handler.addSingleMethodInvocationHandler(appId, cache, reason, metadata.getHandlerName(), metadata.getSMIHandler(), keyEncoder, metadata.getParamHolder());
                        } else {
                            handler.addSingleMethodInvocationHandler(appId, cache, reason, metadata.getSMIHandler(), keyEncoder, metadata.getParamHolder());
                        }
                        return null;
                    case EventDeliveryExceptionHandler:
                        handler.addEventDeliveryExceptionHandler(appId, cache, reason, metadata.getExceptionHandler(), keyEncoder);
                        return null;
                    default:
                        // An unknown reason throws here. If it happens during a retry, the entry
                        // stays queued and fails the same way on each pass.
                        throw new ServiceEventsException("No known event registration reason: " + metadata.getEventRegistrationReason());
                }
            } else {
                // A null handler is logged at info level on each attempt, so a long-pending
                // registration logs once per 30 s pass.
                _logger.info("All SOSS hosts have active listeners.");
                return metadata;
            }
        } catch (GridConnectException e) {
            throw new ServiceEventsException("Could not connect to grid for service events.", e);
        } catch (MessagingException messagingException) {
            return metadata;
        }
    }

    /**
     * Retries event registrations that could not be completed. Uses a queue holding <EventRetryMetadata>
     */
    private static final class EventRetryRunnable implements Runnable {

        /**
         * The queue is concurrent because setter calls on any thread add entries while the retry
         * thread is iterating and removing.
         */
        private final ConcurrentLinkedQueue<EventRetryMetadata<?, ?, ?, ?>> _retryQueue = new ConcurrentLinkedQueue<>();

        public EventRetryRunnable() {
        }

        /**
         * This only adds the entry to the queue. Nothing is attempted until the next scheduled
         * pass.
         */
        public <K, V, P, R> void scheduleForEventRegistrationRetry(EventRetryMetadata<K, V, P, R> metadata) {
            _retryQueue.add(metadata);
        }

        /**
         * Each pass tries every queued registration once. Failures from one entry are caught per
         * entry so the remaining entries are still attempted.
         */
        @Override
        public void run() {
            // Wall-clock milliseconds are used only for the duration in the trace message.
            long start = System.currentTimeMillis();
            _logger.trace("Begin event registration retry.");
            List<EventRetryMetadata<?, ?, ?, ?>> toRemove = new LinkedList<>();
            // Iterating a ConcurrentLinkedQueue is weakly consistent. Entries added by other
            // threads while this loop runs may or may not be visited in this pass, and any that
            // are missed are picked up next time. Successful entries are collected and removed
            // after the loop so the queue is not changed while it is being walked.
            for (EventRetryMetadata<?, ?, ?, ?> md : _retryQueue) {
                try {
                    EventRetryMetadata<?, ?, ?, ?> ret = registerForEvents(md);
                    if (ret == null) {
                        toRemove.add(md);
                        // A deferred load, store or erase registration enables read-through or
                        // write-through here, as its setter does on an immediate success.
                        if (md.getEventRegistrationReason() == EventRegistrationReason.LoadHandler) {
                            md.getCache().enableAsyncReadThrough(true);
                            md.getCache().enableReadThrough(true);
                        } else if (md.getEventRegistrationReason() == EventRegistrationReason.StoreHandler
                                || md.getEventRegistrationReason() == EventRegistrationReason.EraseHandler) {
                            md.getCache().enableAsyncWriteThrough(true);
                        }
                    }
                } catch (ServiceEventsException | RuntimeException see) {
                    // Only the exception message is logged, without the cause, so the underlying
                    // connection error is not visible here.
                    _logger.warn("Event registration retry encountered exception. " + see.getMessage());
                }
            }
            for (EventRetryMetadata<?, ?, ?, ?> md : toRemove) {
                // remove compares with equals, which this metadata class does not override, so
                // only the exact instance that succeeded is removed. A second registration of the
                // same handler is a separate entry and is retried on its own.
                _retryQueue.remove(md);
            }
            long finish = System.currentTimeMillis();
            _logger.trace("Completed event registration retry mechanism in: + " + (finish - start) + " ms");
        }
    }

    /**
     * Holds the metadata for the retry mechanism
     */
    private static final class EventRetryMetadata<K, V, P, R> {

        private final EventRegistrationReason _reason;
        private final Cache<K, V> _cache;
        private final CacheEntryExpirationHandler<K, V> _exListener;
        private final ValueFactory<K, V> _valueFactory;
        private final CacheEntryStoreHandler<K, V> _storeHandler;
        private final CacheEntryEraseHandler<K, V> _eraseHandler;
        private final PostedEventHandler<K> _postHandler;
        private final ParamHolder<P> _paramHolder;
        private final String _handlerName;
        private final CacheEntryForEachHandler<K, V, P> _forEachHandler;
        private final CacheEntryReduceHandler<K, V, P, R> _reduceHandler;
        /**
         * This field is declared without type arguments, so getSMIHandler hands it back through an
         * unchecked conversion.
         */
        private final CacheEntryMethodInvocationHandler _smiHandler;
        private final EventDeliveryExceptionHandler<K, V> _exceptionHandler;

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, CacheEntryExpirationHandler<K, V> listener) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = listener;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        /**
         * The store and erase constructors have the same shape as this one. Java picks among them
         * by the static type of the handler argument, so the reason passed in must agree with that
         * type.
         */
        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, ValueFactory<K, V> valueFactory) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _valueFactory = valueFactory;
            _exListener = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, CacheEntryStoreHandler<K, V> storeHandler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _storeHandler = storeHandler;
            _valueFactory = null;
            _exListener = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, CacheEntryEraseHandler<K, V> eraseHandler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _eraseHandler = eraseHandler;
            _storeHandler = null;
            _valueFactory = null;
            _exListener = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, PostedEventHandler<K> handler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = handler;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryForEachHandler<K, V, P> handler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = handlerName;
            _forEachHandler = handler;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryForEachHandler<K, V, P> handler, ParamHolder<P> paramHolder) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = paramHolder;
            _handlerName = handlerName;
            _forEachHandler = handler;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = null;
        }


        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryReduceHandler<K, V, P, R> handler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = handlerName;
            _forEachHandler = null;
            _reduceHandler = handler;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryReduceHandler<K, V, P, R> handler, ParamHolder<P> paramHolder) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = paramHolder;
            _handlerName = handlerName;
            _forEachHandler = null;
            _reduceHandler = handler;
            _smiHandler = null;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, EventDeliveryExceptionHandler<K, V> exceptionHandler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = null;
            _exceptionHandler = exceptionHandler;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryMethodInvocationHandler<K, V, P, R> smiHandler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = handlerName;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = smiHandler;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, CacheEntryMethodInvocationHandler<K, V, P, R> smiHandler) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = smiHandler;
            _exceptionHandler = null;
        }

        /**
         * Field order differs from the other constructors, but every final field is still assigned
         * exactly once.
         */
        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, CacheEntryMethodInvocationHandler<K, V, P, R> smiHandler, ParamHolder<P> paramHolder) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _handlerName = null;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = smiHandler;
            _paramHolder = paramHolder;
            _exceptionHandler = null;
        }

        public EventRetryMetadata(EventRegistrationReason eventRegistrationReason, Cache<K, V> cache, String handlerName, CacheEntryMethodInvocationHandler<K, V, P, R> smiHandler, ParamHolder<P> paramHolder) {
            _reason = eventRegistrationReason;
            _cache = cache;
            _exListener = null;
            _valueFactory = null;
            _storeHandler = null;
            _eraseHandler = null;
            _postHandler = null;
            _paramHolder = paramHolder;
            _handlerName = handlerName;
            _forEachHandler = null;
            _reduceHandler = null;
            _smiHandler = smiHandler;
            _exceptionHandler = null;
        }

        public Cache<K, V> getCache() {
            return _cache;
        }

        public CacheEntryExpirationHandler<K, V> getListener() {
            return _exListener;
        }

        public ValueFactory<K, V> getValueFactory() {
            return _valueFactory;
        }

        public CacheEntryStoreHandler<K, V> getStoreHandler() {
            return _storeHandler;
        }

        public CacheEntryEraseHandler<K, V> getEraseHandler() {
            return _eraseHandler;
        }

        public PostedEventHandler<K> getPostHandler() {
            return _postHandler;
        }

        public CacheEntryForEachHandler<K, V, P> getForEachHandler() {
            return _forEachHandler;
        }

        public CacheEntryReduceHandler<K, V, P, R> getReduceHandler() {
            return _reduceHandler;
        }

        public CacheEntryMethodInvocationHandler<K, V, P, R> getSMIHandler() {
            return _smiHandler;
        }

        public String getHandlerName() {
            return _handlerName;
        }

        public EventRegistrationReason getEventRegistrationReason() {
            return _reason;
        }

        public ParamHolder<P> getParamHolder() {
            return _paramHolder;
        }

        public EventDeliveryExceptionHandler<K, V> getExceptionHandler() {
            return _exceptionHandler;
        }
    }
}
