/*
 * Lists the event and invocation worker signal kinds; declaration order fixes each constant's
 * ordinal, so inserting a constant shifts the ordinals of every later one.
 */
package com.evtania.client.messaging.messages;

public enum ServerEvent {
    Null,
    ObjectTimeout,
    LowMemory,
    Dependency,
    Invoke,
    Merge,
    SingleInvoke,
    RefreshAhead,
    WriteBehind,
    EraseBehind,
    InvocationWorkerStop,
    InvocationWorkerSignal,
    InvocationWorkerSignalNotifyEh,
    InvocationWorkerSignalMeta,
    InvocationWorkerSignalSimulationRun,
    InvocationWorkerSignalSimulationRekey,
    InvocationWorkerSignalStartMessageRecording,
    InvocationWorkerSignalStopMessageRecording,
    WrongClient;
}
