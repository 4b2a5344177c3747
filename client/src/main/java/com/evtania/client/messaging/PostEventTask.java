/*
 * Runs the posted events queued for one key, one at a time in the order they were added, and
 * completes each event's future with its InvokeContext. The queue is shared with the code that
 * schedules events and is accessed under InvokeScheduler.EVENT_LOCK. When the queue drains, the
 * task removes its key from InvokeScheduler.IN_ORDER_EVENTS and ends. For SMI events the
 * registered handlers receive the key bytes and the decoded parameters, and the counters and
 * exceptions are recorded on the context.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.PostedEventHandler;
import com.evtania.client.caching.util.DecodedInvokeParams;
import com.evtania.client.caching.util.InvokeParamObjectFactory;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the queued posted events for a key in order on a separate thread.
 */
public class PostEventTask implements Runnable {
    private final Logger _logger = LogManager.getLogger(PostEventTask.class.getName());

    private ObjectKey _key;
    private GridMessagingService _svc;
    private MethodInvocationParams<?,?,?,?> _methodInvocationParams;
    /**
     * The LinkedList itself is not synchronized, so polling in run relies on EVENT_LOCK; addEvent
     * takes no lock of its own.
     */
    private Queue<InvokeEventMetadata> _eventQueue = new LinkedList<InvokeEventMetadata>();

    /**
     * Constructs a PostEventTask object
     *
     * @param key - Key the events are posted for.
     * @param svc - Messaging service used to read the event parameters.
     * @param metadata - Metadata for the first event object.
     * @param methodInvocationParams - Registered handlers, or null if none are registered.
     */
    public PostEventTask(ObjectKey key, GridMessagingService svc, InvokeEventMetadata metadata, MethodInvocationParams<?,?, ?,?> methodInvocationParams) {
        _key = key;
        _svc = svc;
        _methodInvocationParams = methodInvocationParams;

        _eventQueue.add(metadata);
    }

    /**
     * Adds an event to the queue.
     *
     * @param metadata - Metadata for the event object.
     */
    public void addEvent(InvokeEventMetadata metadata) {
        _eventQueue.add(metadata);
    }

    /**
     * Runs the queued events until the queue is empty.
     */
    @Override
    public void run() {
        _logger.trace("Starting post event task.");

        while (true) {
            InvokeScheduler.EVENT_LOCK.readLock().lock();

            // Only the poll is done under the read lock; the lock is released before the handler
            // runs.
            InvokeEventMetadata metadata = _eventQueue.poll();
            // A read lock cannot be upgraded, so it is released and the write lock taken; the
            // second poll picks up any event added in that gap instead of dropping it.
            if (metadata == null) {
                InvokeScheduler.EVENT_LOCK.readLock().unlock();
                InvokeScheduler.EVENT_LOCK.writeLock().lock();
                metadata = _eventQueue.poll();

                if (metadata == null) {
                    // Removing the key under the write lock means the map stops pointing at this
                    // task at the same moment it is found empty and exits.
                    InvokeScheduler.IN_ORDER_EVENTS.remove(_key);
                    InvokeScheduler.EVENT_LOCK.writeLock().unlock();
                    return;
                }

                InvokeScheduler.EVENT_LOCK.writeLock().unlock();
            } else {
                InvokeScheduler.EVENT_LOCK.readLock().unlock();
            }

            InvokeContext invokeContext = metadata.getContext();
            CompletableFuture<InvokeContext> future = metadata.getFuture();

            try {
                // Count as invoked for SMI
                if (invokeContext.isSMIEvent()) {
                    invokeContext.incrementNumInvoked();

                    ObjectKey key = invokeContext.getSingleKey();

                    try {
                        // With no handlers the event still counts as invoked but not successful,
                        // and the context carries an IllegalArgumentException.
                        if (_methodInvocationParams == null) {
                            _logger.error("No ServiceEvents " + PostedEventHandler.class.getName() +
                                    " registered. ignoring event.");
                            invokeContext.addException(new IllegalArgumentException("No ServiceEvents " +
                                    PostedEventHandler.class.getName() +
                                    " registered. ignoring event."));
                        } else {
                            DecodedInvokeParams decodedInvokeParams = InvokeParamObjectFactory.decodeInvokeParams(invokeContext.getParamValue(_svc));
                            _methodInvocationParams.handlePostedEvent(key.getKeyBytes(), decodedInvokeParams.getEncodedString(), decodedInvokeParams.getUserParamObject());
                            invokeContext.incrementNumSuccessful();
                        }
                    } catch (Exception e) {
                        _logger.info(e.getMessage());
                        invokeContext.addException(e);
                    }
                }

                // Every event's future is completed, on success and in the outer catch alike, so
                // waiting callers always receive the context.
                future.complete(invokeContext);
            } catch (Exception e) {
                _logger.error("Post event handler threw an exception");
                _logger.error(e.getMessage());
                invokeContext.addException(e);
                future.complete(invokeContext);
            }
        }
    }
}
