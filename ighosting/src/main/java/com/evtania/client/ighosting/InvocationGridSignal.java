package com.evtania.client.ighosting;

/**
 * Signal sent to an invocation grid, and can be handled in client code by implementing
 * {@link InvocationGridSignalHandler}
 */
public enum InvocationGridSignal {
    /**
     * Never reaches a handler: the multiplexer sends it to the worker's shutdown, and registering
     * a handler for it throws IllegalArgumentException.
     */
    Shutdown,               //!< Shutdown the IG.  <b>No handler can be registered</b>
    Reload,                 //!< Reload the invocation grid
    MetadataChanged,        //!< The invocation grid metadata has changed
    RunSimulation,          //!< Run an SDK simulation
    RekeySimulation,        //!< Simulate a rekey
    StartMessageRecording,  //!< Instrument the IG messaging. <b>Simulation use only.</b>
    StopMessageRecording,   //!< Stop instrumentation of the IG messaging. <b>Simulation use only.</b>
}
