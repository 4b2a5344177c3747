/*
 * Dispatches server events for one invocation grid: each event type is mapped to one
 * InvocationGridSignal and passed, with its argument, to every handler registered for that signal,
 * in registration order. The stop event bypasses handlers and shuts the InvocationWorker down
 * instead, which is why Shutdown cannot be registered. Handlers are added through
 * registerEventHandler, which InvocationWorkerBuilder.build calls for each queued pair before it
 * hands the multiplexer to the async event handler.
 */
package com.evtania.client.ighosting;

import com.evtania.client.InvocationGridSignalMultiplexer;
import com.evtania.client.messaging.messages.ServerEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Internal implementation of {@link InvocationGridSignalMultiplexer}
 */
class InvocationGridSignalMultiplexerImpl implements InvocationGridSignalMultiplexer {

    /**
     * Worker to shut down on a stop event and the source of the grid id; it must be non-null.
     */
    private final InvocationWorker _worker;
    /**
     * One list per registrable signal; LinkedList keeps insertion order and duplicates, so a
     * handler added twice is called twice.
     */
    private final List<InvocationGridSignalHandler> _reloaders;
    private final List<InvocationGridSignalHandler> _metaChangeListeners;
    private final List<InvocationGridSignalHandler> _simRunners;
    private final List<InvocationGridSignalHandler> _simRekeyers;
    private final List<InvocationGridSignalHandler> _startMessageRecorders;
    private final List<InvocationGridSignalHandler> _stopMessageRecorders;

    InvocationGridSignalMultiplexerImpl(final InvocationWorker worker)
    {
        _reloaders = new LinkedList<>();
        _metaChangeListeners = new LinkedList<>();
        _simRunners = new LinkedList<>();
        _simRekeyers = new LinkedList<>();
        _startMessageRecorders = new LinkedList<>();
        _stopMessageRecorders = new LinkedList<>();
        // A null worker fails construction with IllegalArgumentException.
        if (worker == null)
            throw new IllegalArgumentException("Worker cannot be null");
        _worker = worker;
    }

    /**
     * Handle and "Signal" message send server side.
     *
     * @param eventType event type
     * @param eventArgs argument passed on to the registered handlers
     */
    public void handleInvocationGridEvent(ServerEvent eventType, Object eventArgs)
    {
        // A null eventType makes this switch throw NullPointerException; any ServerEvent value not
        // listed falls to the default and is dropped without notifying anyone.
        switch (eventType)
        {
            // No handler is told about the stop; the worker's shutdown releases the latch that its
            // waitForEvents blocks on, which ends the process.
            case InvocationWorkerStop:
                // Handle shutdown signal
                _worker.shutdown();
                break;

            // The plain signal event is delivered to handlers as Reload.
            case InvocationWorkerSignal:
                for (InvocationGridSignalHandler reloader : _reloaders)
                    reloader.onSignal(InvocationGridSignal.Reload, eventArgs);
                break;

            case InvocationWorkerSignalMeta:
                for (InvocationGridSignalHandler ml : _metaChangeListeners)
                    ml.onSignal(InvocationGridSignal.MetadataChanged, eventArgs);
                break;
            case InvocationWorkerSignalSimulationRun:
                for (InvocationGridSignalHandler sr : _simRunners)
                    sr.onSignal(InvocationGridSignal.RunSimulation, eventArgs);
                break;
            case InvocationWorkerSignalSimulationRekey:
                for (InvocationGridSignalHandler srk : _simRekeyers) {
                    srk.onSignal(InvocationGridSignal.RekeySimulation, eventArgs);
                }
                break;
            case InvocationWorkerSignalStartMessageRecording:
                for (InvocationGridSignalHandler smr : _startMessageRecorders) {
                    smr.onSignal(InvocationGridSignal.StartMessageRecording, eventArgs);
                }
                break;
            case InvocationWorkerSignalStopMessageRecording:
                for (InvocationGridSignalHandler smr :  _stopMessageRecorders) {
                    smr.onSignal(InvocationGridSignal.StopMessageRecording, eventArgs);
                }
                break;
            //Default, no op
            default:
                break;

        }
    }

    /**
     * {@inheritDoc}
     *
     * @return the invocation grid id.
     */
    public long getInvocationGridId()
    {
        // Returns the id given to the worker when it was built.
        return _worker.getIgId();
    }

    /**
     *
     * @param signal The signal that will trigger the event handler
     * @param eventHandler The event handler
     * @throws IllegalArgumentException when @signal is {@link InvocationGridSignal#Shutdown}
     */
    void registerEventHandler(final InvocationGridSignal signal, final InvocationGridSignalHandler eventHandler)
    {
        // A null signal makes this switch throw NullPointerException; the handler itself is not
        // checked here, and the builder rejects a null one before queueing it.
        switch(signal) {
            case Shutdown: throw new IllegalArgumentException("Cannot register for shutdown signal; only internal InvocationWorker register's for shutdown signals.");
            case Reload: _reloaders.add(eventHandler); break;
            case MetadataChanged: _metaChangeListeners.add(eventHandler); break;
            case RunSimulation: _simRunners.add(eventHandler); break;
            case RekeySimulation: _simRekeyers.add(eventHandler); break;
            case StartMessageRecording: _startMessageRecorders.add(eventHandler); break;
            case StopMessageRecording: _stopMessageRecorders.add(eventHandler); break;
        }
    }
}
