/*
 * Holds the callbacks registered for one cache and routes incoming invocations to them. For-each,
 * reduce and named single-object handlers are stored in maps keyed by a long operation code, and
 * _reasons maps each code to its kind. The public dispatch methods switch on that kind to pick the
 * right map and the param holder that decodes the param bytes. An unnamed single-object handler
 * and its holder are kept apart from the maps and reached through handleSmiEval, or through
 * serializeResult when a code has no reason. Posted events go to a list of handlers. Most dispatch
 * failures are passed to the one optional exception handler and then rethrown, while posted-event
 * failures are reported and not rethrown.
 */
package com.evtania.client.messaging;

import com.evtania.client.EventRegistrationReason;
import com.evtania.client.caching.Cache;
import com.evtania.client.caching.CacheEntryForEachHandler;
import com.evtania.client.caching.CacheEntryMethodInvocationHandler;
import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.EventDeliveryExceptionArgs;
import com.evtania.client.caching.EventDeliveryExceptionHandler;
import com.evtania.client.caching.EventPayload;
import com.evtania.client.caching.KeyEncoder;
import com.evtania.client.caching.ParamHolder;
import com.evtania.client.caching.PostedEventHandler;
import com.evtania.client.caching.UndefinedParamHolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MethodInvocationParams<K, V, P, R> {
    /**
     * Used both for failures raised by the application's exception handler and for rejected double
     * registrations.
     */
    private final Logger _logger = LogManager.getLogger(MethodInvocationParams.class.getName());
    /**
     * Passed into every OperationContextImpl and returned by every EventDeliveryExceptionArgs, so
     * handlers and exception reports see the same cache.
     */
    private final Cache<K, V> _cache;
    /**
     * Turns the raw key bytes of each invocation into K before any handler runs.
     */
    private final KeyEncoder<K> _encoder;
    /**
     * Maps an operation code to the kind of handler registered under it. The dispatch methods
     * switch on this value, so every named registration must also put an entry here, or lookups
     * return null and the switch throws NullPointerException.
     */
    private final HashMap<Long, EventRegistrationReason> _reasons;
    /**
     * Kept in registration order and allows duplicates, so a handler added twice is called twice
     * for each posted event.
     */
    private final List<PostedEventHandler<K>> _postedEventHandlers;
    private final HashMap<Long, CacheEntryForEachHandler<K, V, P>> _forEachEventHandlers;
    private final HashMap<Long, CacheEntryReduceHandler<K, V, P, R>> _reduceHandlers;
    private final HashMap<Long, CacheEntryMethodInvocationHandler<K, V, P, R>> _namedSmiHandlers;
    /**
     * One holder per operation code, shared by all three handler kinds. Registering a second kind
     * under the same code replaces the earlier holder.
     */
    private final HashMap<Long, ParamHolder<P>> _namedParamHolders;
    /**
     * The unnamed single-object handler is set at most once; addSingleMethodInvocationHandler
     * without a code keeps the first one and logs later attempts.
     */
    private CacheEntryMethodInvocationHandler<K, V, P, R> _smiHandler;
    private ParamHolder<P> _smiParamHolder;
    /**
     * Only one exception handler is kept for all kinds of delivery; addExceptionHandler ignores a
     * second one and logs it.
     */
    private com.evtania.client.caching.EventDeliveryExceptionHandler<K, V> _exceptionHandler;

    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason,
                                  PostedEventHandler<K> handler) {
        // Posted-event form: only the given handler is stored, and no operation code is entered in
        // _reasons.
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _postedEventHandlers.add(handler);
    }

    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason,
                                  EventDeliveryExceptionHandler<K, V> exHandler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        // Exception-handler-only form: all maps start empty, and handlers are added later through
        // the add methods.
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

    }

    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason,
                                  PostedEventHandler<K> handler, EventDeliveryExceptionHandler<K, V> exHandler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;
        // The posted handler goes into the list, and the exception handler is already set, so a
        // later addExceptionHandler call is logged and ignored.
        _postedEventHandlers.add(handler);
    }

    //ForEach
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, Long invokeOp,
                                  CacheEntryForEachHandler<K, V, P> handler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        // The handler, a holder and the reason all go under the same code, so handleEval can find
        // the kind and then the handler with one key.
        _forEachEventHandlers.put(invokeOp, handler);
        // The UndefinedParamHolder stands in for "no param type", and handleForEach then leaves
        // the param null even when param bytes arrive.
        _namedParamHolders.put(invokeOp, new UndefinedParamHolder<>());
        _reasons.put(invokeOp, reason);
    }

    //ForEach with exception handler
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, long invokeOp,
                                  CacheEntryForEachHandler<K, V, P> handler, EventDeliveryExceptionHandler<K, V> exHandler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _forEachEventHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, new UndefinedParamHolder<>());
        _reasons.put(invokeOp, reason);

    }

    //ForEach with param
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, long invokeOp,
                                  CacheEntryForEachHandler<K, V, P> handler, ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        // With a real holder, param bytes for this code are decoded by paramHolder.getParam before
        // the handler runs.
        _forEachEventHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, reason);

    }

    //ForEach with param & exception handler
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, long invokeOp,
                                  CacheEntryForEachHandler<K, V, P> handler, EventDeliveryExceptionHandler<K, V> exHandler,
                                  ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _forEachEventHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, reason);

    }

    //MapReduce
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, Long invokeOp,
                                  CacheEntryReduceHandler<K, V, P, R> handler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        // No holder is stored for this code, so a keyed reduce invocation that carries param bytes
        // ends in IllegalArgumentException inside handleMap.
        _reduceHandlers.put(invokeOp, handler);
        _reasons.put(invokeOp, reason);
    }

    //MapReduce with exception handler
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, long invokeOp,
                                  CacheEntryReduceHandler<K, V, P, R> handler, EventDeliveryExceptionHandler<K, V> exHandler) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _reduceHandlers.put(invokeOp, handler);
        _reasons.put(invokeOp, reason);
    }

    //MapReduce with param holder
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, Long invokeOp,
                                  CacheEntryReduceHandler<K, V, P, R> handler, ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _reduceHandlers.put(invokeOp, handler);
        // The holder is stored under the same code as the reduce handler, so handleMap decodes the
        // param for this code with it.
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, reason);
    }

    //MapReduce with exception handler and param holder
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, long invokeOp,
                                  CacheEntryReduceHandler<K, V, P, R> handler, EventDeliveryExceptionHandler<K, V> exHandler,
                                  ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = exHandler;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        _reduceHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, reason);
    }

    //Named method invocation handler with param holder
    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason, Long invokeOp,
                                  CacheEntryMethodInvocationHandler<K, V, P, R> handler, ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        _smiHandler = null;
        _smiParamHolder = null;

        // Named single-object registration: handleEval reaches this handler through the
        // SingleObjectHandler reason and handleSmi with the code.
        _namedSmiHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, reason);
    }

    public MethodInvocationParams(Cache<K, V> cache, KeyEncoder<K> encoder, EventRegistrationReason reason,
                                  CacheEntryMethodInvocationHandler<K, V, P, R> handler, ParamHolder<P> paramHolder) {
        _cache = cache;
        _encoder = encoder;
        _reasons = new HashMap<>();
        _exceptionHandler = null;
        _namedParamHolders = new HashMap<>();
        _postedEventHandlers = new LinkedList<>();
        _forEachEventHandlers = new HashMap<>();
        _reduceHandlers = new HashMap<>();
        _namedSmiHandlers = new HashMap<>();
        // The unnamed handler is kept outside the maps, and _reasons stays empty. serializeResult
        // then falls back to this handler for any code that has no reason.
        _smiHandler = handler;
        _smiParamHolder = paramHolder;
    }

    /**
     * For SingleObjectHandler the result is true whenever an unnamed handler exists, whatever the
     * code. Any other reason returns false. A null reason makes the switch throw
     * NullPointerException.
     */
    boolean hasHandler(EventRegistrationReason reason, long invokeOp) {
        boolean result = false;
        switch (reason) {
            case ForEachHandler:
                result = _forEachEventHandlers.containsKey(invokeOp);
                break;
            case ReduceHandler:
                result = _reduceHandlers.containsKey(invokeOp);
                break;
            case SingleObjectHandler:
                result = _namedSmiHandlers.containsKey(invokeOp) || _smiHandler != null;
                break;
        }
        return result;
    }

    /**
     * Same as hasHandler, except that the unnamed single-object handler does not count, so only
     * registrations made under the code are reported.
     */
    boolean hasNamedHandler(EventRegistrationReason reason, long invokeOp) {
        boolean result = false;
        switch (reason) {
            case ForEachHandler:
                result = _forEachEventHandlers.containsKey(invokeOp);
                break;
            case ReduceHandler:
                result = _reduceHandlers.containsKey(invokeOp);
                break;
            case SingleObjectHandler:
                result = _namedSmiHandlers.containsKey(invokeOp);
                break;
        }
        return result;
    }

    void handlePostedEvent(byte[] keyBytes, String info, byte[] payload) {
        // The key is decoded once, before the loop, and shared by all handlers. A decoding failure
        // here leaves the method before any handler runs and is not reported.
        K key = _encoder.fromBytes(keyBytes);
        EventPayload eventPayload = new EventPayload(info, payload);

        // Each handler is called in list order. A failure in one is reported and the loop goes on,
        // so the remaining handlers still receive the event.
        for (PostedEventHandler<K> handler : _postedEventHandlers) {
            try {
                handler.onMessage(key, eventPayload);
            } catch (Exception e) {
                // Without an exception handler the failure is dropped. In neither case is it
                // rethrown to the caller.
                if (_exceptionHandler != null) {
                    try {
                        // The anonymous args capture the decoded key and the caught exception, so
                        // the exception handler sees exactly what the failing handler received.
                        _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                            @Override
                            public Cache<K, V> getCache() {
                                return _cache;
                            }

                            @Override
                            public K getKey() {
                                return key;
                            }

                            @Override
                            public Exception getException() {
                                return e;
                            }
                        });
                    } catch (Exception inner) {
                        // A failure inside the exception handler itself is only logged, so
                        // posted-event delivery never throws out of the loop.
                        _logger.error("Exception thrown while calling application's EventDeliverExceptionHandler: "
                                + _exceptionHandler.getClass().getName());
                        _logger.error(inner.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Routes by the kind stored for invokeOpCode. For example, if code 7 was registered through
     * addReduceEventHandler, handleMap runs with threadLocalResult and its updated accumulator is
     * returned. ForEachHandler always yields null, and a code with no reason makes the switch
     * throw NullPointerException.
     */
    public R handleEval(long invokeOpCode, byte[] keyBytes, String invokeOp, byte[] param, Object threadLocalResult) {
        R result = null;
        switch (_reasons.get(invokeOpCode)) {
            case ForEachHandler:
                handleForEach(invokeOpCode, keyBytes, invokeOp, param);
                break;
            case ReduceHandler:
                result = handleMap(invokeOpCode, keyBytes, invokeOp, param, threadLocalResult);
                break;
            case SingleObjectHandler:
                result = handleSmi(invokeOpCode, keyBytes, invokeOp, param);
                break;
        }
        return result;
    }

    /**
     * Uses the unnamed handler directly, with no code lookup, so it works even when _reasons is
     * empty.
     */
    public R handleSmiEval(byte[] keyBytes, String invokeOp, byte[] param) {
        return handleSmi(keyBytes, invokeOp, param);
    }

    /**
     * Keyless invocation: only reduce handlers are accepted. Other kinds log a warning and return
     * null.
     */
    public R handleInvokeOnceEval(long invokeOpCode, String invokeOp, byte[] param, Object threadLocalResult) {
        R result = null;
        switch (_reasons.get(invokeOpCode)) {
            case ReduceHandler:
                result = handleMap(invokeOpCode, invokeOp, param, threadLocalResult);
                break;
            default:
                _logger.warn("No registered handler.");
                break;
        }
        return result;
    }

    /**
     * Produces a fresh accumulator for one thread, which callers pass back as threadLocalResult to
     * handleEval or handleInvokeOnceEval. An unregistered code gives a null handler, and the call
     * throws NullPointerException.
     */
    public R generateThreadLocalResult(long invokeOp) {
        CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOp);
        return handler.accumulatorFactory();
    }

    /**
     * Merges two serialized partial results. Both byte arrays are decoded by the same reduce
     * handler, and handleReduce then combines them. Non-reduce kinds return null.
     */
    public R handleBinaryMerge(long invokeOp, byte[] resultBytes1, byte[] resultBytes2) {
        R result = null;
        switch (_reasons.get(invokeOp)) {
            case ReduceHandler:
                CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOp);
                // The first array becomes the target of the reduction and the second is folded
                // into it, so swapping the arguments changes which value reduce receives as to.
                R to = handler.deserializeResult(resultBytes1);
                R from = handler.deserializeResult(resultBytes2);
                result = handleReduce(invokeOp, to, from);
            default:
                break;
        }
        return result;
    }

    /**
     * Replaces any earlier for-each handler and holder under the same code, and sets the reason,
     * so later handleEval calls for that code run handleForEach.
     */
    public void addForEachEventHandler(long invokeOp, CacheEntryForEachHandler<K, V, P> handler, ParamHolder<P> paramHolder) {
        _forEachEventHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, EventRegistrationReason.ForEachHandler);
    }

    /**
     * Overwrites the reason as well, so a code first used for for-each is now dispatched as a
     * reduce. The old for-each entry stays in its map.
     */
    public void addReduceEventHandler(long invokeOp, CacheEntryReduceHandler<K, V, P, R> handler, ParamHolder<P> paramHolder) {
        _reduceHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, EventRegistrationReason.ReduceHandler);
    }

    public void addSingleMethodInvocationHandler(long invokeOp, CacheEntryMethodInvocationHandler<K, V, P, R> handler,
                                                 ParamHolder<P> paramHolder) {
        // The holder is taken as given. Unlike the constructor forms, no UndefinedParamHolder is
        // put in its place when none is wanted.
        _namedSmiHandlers.put(invokeOp, handler);
        _namedParamHolders.put(invokeOp, paramHolder);
        _reasons.put(invokeOp, EventRegistrationReason.SingleObjectHandler);
    }

    /**
     * The first unnamed handler wins. A second registration leaves both handler and holder
     * unchanged and logs the class of the rejected handler.
     */
    public void addSingleMethodInvocationHandler(CacheEntryMethodInvocationHandler<K, V, P, R> handler,
                                                 ParamHolder<P> paramHolder) {
        if (_smiHandler == null) {
            _smiHandler = handler;
            _smiParamHolder = paramHolder;
        } else {
            StringBuilder errorMsg = new StringBuilder("Ignoring double registration for CacheEntryMethodInvocationHandler: ");
            errorMsg.append(handler.getClass().getName());
            errorMsg.append(". To register multiple CacheEntryMethodInvocationHandler use: ");
            errorMsg.append("ServiceEvents.setCacheEntryMethodInvocationHandler(cache, handlerName, handler), ");
            errorMsg.append(" ServiceEvents.setCacheEntryMethodInvocationHandler(cache, handlerName, handler, paramHolder)");
            _logger.error(errorMsg);
        }
    }

    public void addPostEventHandler(EventRegistrationReason reason, PostedEventHandler<K> handler) {
        // Appends to the list, so repeated registration of the same handler gives repeated
        // delivery.
        _postedEventHandlers.add(handler);
    }

    public void addPostEventHandler(EventRegistrationReason reason, PostedEventHandler<K> handler,
                                    EventDeliveryExceptionHandler<K, V> exceptionHandler) {
        // The handler is appended first, then the exception handler is offered, and it is kept
        // only if none is set yet.
        _postedEventHandlers.add(handler);
        addExceptionHandler(reason, exceptionHandler);
    }

    public void addExceptionHandler(EventRegistrationReason reason, EventDeliveryExceptionHandler<K, V> handler) {
        // The first handler wins, whether it came from a constructor or an earlier call, and later
        // ones are logged by class name and dropped.
        if (_exceptionHandler == null) {
            _exceptionHandler = handler;
        } else {
            _logger.error("Ignoring double registration for exception handler: {}", handler.getClass().getName());
        }
    }

    /**
     * Returns null for a code that was never registered, because the underlying HashMap has no
     * entry.
     */
    public EventRegistrationReason getEventRegistrationReason(long invokeOp) {
        return _reasons.get(invokeOp);
    }

    /**
     * Picks the serializer by the kind stored for the code: the reduce handler for ReduceHandler,
     * the named handler for SingleObjectHandler. ForEachHandler throws IllegalStateException
     * because for-each returns nothing. For example, code 42 with no reason goes to the unnamed
     * handler.
     */
    public byte[] serializeResult(long invokeOp, Object result) {
        if (_reasons.get(invokeOp) != null) {
            switch (_reasons.get(invokeOp)) {
                case ReduceHandler:
                    CacheEntryReduceHandler<K, V, P, R> reduceHandler = _reduceHandlers.get(invokeOp);
                    // The cast to R is unchecked, so a result of the wrong type is not caught here
                    // but inside the handler's serializer.
                    return reduceHandler.serializeResult((R) result);
                case SingleObjectHandler:
                    CacheEntryMethodInvocationHandler<K, V, P, R> smiHandler = _namedSmiHandlers.get(invokeOp);
                    return smiHandler.serializeResult((R) result);
                default:
                    throw new IllegalStateException("Attempted to serialize result for event that doesn't have result: " +
                            _reasons.get(invokeOp));
            }
        } else {
            // Reached when the code has no reason. This depends on an unnamed handler being set;
            // otherwise the call throws NullPointerException.
            return _smiHandler.serializeResult((R) result);
        }
    }

    public Object deserializeResult(long invokeOp, byte[] object) {
        // Looks only in the reduce map, whatever the reason, so only results of reduce handlers
        // can be decoded here.
        CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOp);
        return handler.deserializeResult(object);
    }

    /**
     * Counterpart of handleBinaryMerge for results that are already objects. Only ReduceHandler
     * merges; other kinds give null.
     */
    public R handleMerge(long invokeOp, Object to, Object from) {
        R result = null;

        switch (_reasons.get(invokeOp)) {
            case ReduceHandler:
                result = handleReduce(invokeOp, (R) to, (R) from);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs one for-each handler on one key and returns nothing. Any failure is reported to the
     * exception handler when one is set and then rethrown, so the caller always learns of it.
     */
    private void handleForEach(long invokeOpCode, byte[] keyBytes, String invokeOp, byte[] param) {
        try {
            K key = _encoder.fromBytes(keyBytes);

            P paramObject = null;
            // Only a real holder decodes param bytes. The class test is exact, so
            // UndefinedParamHolder yields a null param while a subclass of it would decode. A
            // missing holder with non-null bytes throws NullPointerException, which the catch
            // below handles.
            if (param != null && (_namedParamHolders.get(invokeOpCode).getClass() != UndefinedParamHolder.class)) {
                paramObject = _namedParamHolders.get(invokeOpCode).getParam(param);
            }

            // The context bundles the cache, the decoded param (null when none) and the operation
            // name passed to the handler.
            final OperationContextImpl<K, V, P> context = new OperationContextImpl<>(_cache, paramObject, invokeOp);
            // A code with a reason but no for-each handler gives null here, and the evaluate call
            // throws NullPointerException, which is then reported like any failure.
            CacheEntryForEachHandler<K, V, P> handler = _forEachEventHandlers.get(invokeOpCode);
            handler.evaluate(key, context);
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            // getKey decodes keyBytes again on each call, so if key decoding was
                            // the original failure, calling getKey throws in the same way.
                            return _encoder.fromBytes(keyBytes);
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    // The failure inside the exception handler is logged, and the original
                    // exception is still rethrown below.
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                }
            }
            throw e;
        }
    }

    /**
     * Keyed reduce step: the per-thread accumulator comes in as threadLocalResult, and handler.map
     * returns the accumulator to keep. The caller must pass that returned value into the next call
     * for the same thread, or earlier steps are lost.
     */
    private R handleMap(long invokeOpCode, byte[] keyBytes, String invokeOp, byte[] param, Object threadLocalResult) {
        R mapValue = null;
        try {
            K key = _encoder.fromBytes(keyBytes);

            P paramObject = null;
            // Unlike handleForEach, param bytes with no usable holder are rejected. A null holder
            // or an UndefinedParamHolder both throw IllegalArgumentException, which the catch
            // reports and rethrows.
            if (param != null) {
                ParamHolder<P> holder = _namedParamHolders.get(invokeOpCode);
                if (holder != null && holder.getClass() != UndefinedParamHolder.class) {
                    paramObject = holder.getParam(param);
                } else {
                    throw new IllegalArgumentException("Invoke contained param object, yet ParamHolder was null.");
                }
            }

            final OperationContextImpl<K, V, P> context = new OperationContextImpl<>(_cache, paramObject, invokeOp);
            CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOpCode);
            // The cast is unchecked, so an accumulator of the wrong type is not detected here but
            // only when the handler uses it.
            mapValue = (R) threadLocalResult;
            mapValue = handler.map(key, mapValue, context);
            return mapValue;
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            return _encoder.fromBytes(keyBytes);
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                    throw e;
                }
            }
            throw e;
        }
    }

    /**
     * Keyless reduce step used by handleInvokeOnceEval. The handler's map receives a null key, so
     * it must accept one, and the exception args also report a null key.
     */
    private R handleMap(long invokeOpCode, String invokeOp, byte[] param, Object threadLocalResult) {
        R mapValue = null;
        try {
            K key = null;

            P paramObject = null;
            // Here an UndefinedParamHolder leaves the param null instead of throwing, unlike the
            // keyed handleMap, which rejects param bytes in that case.
            if (param != null && (_namedParamHolders.get(invokeOpCode).getClass() != UndefinedParamHolder.class)) {
                paramObject = _namedParamHolders.get(invokeOpCode).getParam(param);
            }

            final OperationContextImpl<K, V, P> context = new OperationContextImpl<>(_cache, paramObject, invokeOp);

            CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOpCode);
            // The incoming accumulator is handed to map and the returned one is returned,
            // following the same contract as the keyed form.
            mapValue = (R) threadLocalResult;
            mapValue = handler.map(key, mapValue, context);
            return mapValue;
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            return null;
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                }
            }
            throw e;
        }
    }


    /**
     * Folds from into to through the reduce handler for the code and returns what reduce returns.
     * There is no key in a merge, so the exception args report null.
     */
    private R handleReduce(long invokeOp, R to, R from) {
        try {
            // The handler is looked up again here, so a code without a reduce handler fails with
            // NullPointerException inside the try and is reported.
            final CacheEntryReduceHandler<K, V, P, R> handler = _reduceHandlers.get(invokeOp);
            return handler.reduce(to, from);
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            return null;
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                }
            }
            // After reporting, the original exception is rethrown, so a failed merge never yields
            // a partial result.
            throw e;
        }
    }

    /**
     * Unnamed single-object call: uses _smiHandler and _smiParamHolder instead of any per-code
     * entry, and returns the handler's result.
     */
    private R handleSmi(byte[] keyBytes, String operationId, byte[] param) {
        try {
            K key = _encoder.fromBytes(keyBytes);

            P paramObject = null;
            // UndefinedParamHolder is not special-cased here, so a holder of that class gets
            // getParam called like any other. Only a missing holder with param bytes throws
            // IllegalArgumentException.
            if (param != null) {
                ParamHolder<P> holder = _smiParamHolder;
                if (holder != null) {
                    paramObject = holder.getParam(param);
                } else {
                    throw new IllegalArgumentException("Invoke contained param object, yet ParamHolder was null.");
                }
            }

            final OperationContextImpl<K, V, P> context = new OperationContextImpl<>(_cache, paramObject, operationId);
            // Requires the unnamed handler to be set; otherwise evaluate throws
            // NullPointerException, which the catch reports.
            CacheEntryMethodInvocationHandler<K, V, P, R> handler = _smiHandler;
            return handler.evaluate(key, context);
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            // The key is decoded again from the captured bytes each time the
                            // exception handler asks for it.
                            return _encoder.fromBytes(keyBytes);
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                    throw e;
                }
            }
            throw e;
        }
    }

    /**
     * Named single-object call: the holder and the handler both come from the maps under
     * invokeOpCode, and the result of evaluate is returned to handleEval.
     */
    private R handleSmi(long invokeOpCode, byte[] keyBytes, String invokeOp, byte[] param) {
        try {
            K key = _encoder.fromBytes(keyBytes);

            P paramObject = null;
            if (param != null) {
                // A holder registered under the code decodes the bytes. With no holder, param
                // bytes raise IllegalArgumentException before the handler is looked up.
                ParamHolder<P> holder = _namedParamHolders.get(invokeOpCode);
                if (holder != null) {
                    paramObject = holder.getParam(param);
                } else {
                    throw new IllegalArgumentException("Invoke contained param object, yet ParamHolder was null.");
                }
            }

            final OperationContextImpl<K, V, P> context = new OperationContextImpl<>(_cache, paramObject, invokeOp);
            // A code whose reason is SingleObjectHandler but has no named handler gives null here,
            // and the evaluate call fails with NullPointerException inside the try.
            CacheEntryMethodInvocationHandler<K, V, P, R> handler = _namedSmiHandlers.get(invokeOpCode);
            return handler.evaluate(key, context);
        } catch (Exception e) {
            if (_exceptionHandler != null) {
                try {
                    _exceptionHandler.onException(new EventDeliveryExceptionArgs<K, V>() {
                        @Override
                        public Cache<K, V> getCache() {
                            return _cache;
                        }

                        @Override
                        public K getKey() {
                            // As in the other dispatch paths, getKey decodes keyBytes again rather
                            // than reusing the key decoded above.
                            return _encoder.fromBytes(keyBytes);
                        }

                        @Override
                        public Exception getException() {
                            return e;
                        }
                    });
                } catch (Exception inner) {
                    _logger.error("Exception thrown while calling application's deserializer: "
                            + _cache.cacheValueDeserializer().getClass().getName());
                    _logger.error(inner.getMessage());
                    throw e;
                }
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        // Each map is rendered as "<code:value> " pairs in HashMap iteration order, which is
        // unspecified, so two calls on equal contents may list entries differently.
        String reasons = "";
        for (Map.Entry<Long, EventRegistrationReason> entry : _reasons.entrySet()) {
            reasons += "<" + entry.getKey() + ":" + entry.getValue().name() + "> ";
        }
        String postedEventHandlers = "";
        for (PostedEventHandler handler : _postedEventHandlers) {
            // Each posted handler is listed by its class; the same class appears once per
            // registration.
            postedEventHandlers += handler.getClass().toString();
        }

        String forEachHandlers = "";
        for (Map.Entry<Long, CacheEntryForEachHandler<K, V, P>> entry : _forEachEventHandlers.entrySet()) {
            forEachHandlers += "<" + entry.getKey() + ":" + entry.getValue().getClass() + "> ";
        }
        String reduceHandlers = "";
        for (Map.Entry<Long, CacheEntryReduceHandler<K, V, P, R>> entry : _reduceHandlers.entrySet()) {
            reduceHandlers += "<" + entry.getKey() + ":" + entry.getValue().getClass() + "> ";
        }
        String paramHolders = "";
        for (Map.Entry<Long, ParamHolder<P>> entry : _namedParamHolders.entrySet()) {
            paramHolders += "<" + entry.getKey() + ":" + entry.getValue().getClass() + "> ";
        }
        return "MethodInvocationParams{" +
                "_cache=" + _cache +
                ", _encoder=" + _encoder +
                ", _reason=" + reasons +
                ", _postedEventHandlers=" + postedEventHandlers +
                ", _forEachEventHandlers=" + forEachHandlers +
                ", _reduceHandlers=" + reduceHandlers +
                ", _exceptionHandler=" + _exceptionHandler +
                ", _paramHolders=" + paramHolders +
                '}';
    }
}
