package com.evtania.client;

/**
 * Provides information about why a GridEvent was registered.  This can be useful for programmers using multiple GridEvent 
 * callback types in conjunction with each other.
 */
public enum EventRegistrationReason
{
    /// <summary>
    /// Used for ExpirationEvent.
    /// </summary>
    ExpirationHandler,

    /// <summary>
    /// Used for StoreEvent.
    /// </summary>
    StoreHandler,

    /// <summary>
    /// Used for LoadEvent.
    /// </summary>
    LoadHandler,

    /// <summary>
    /// Used for EraseEvent.
    /// </summary>
    EraseHandler,

    /// <summary>
    /// Used for PostedEvent.
    /// </summary>
    PostedEventHandler,

    /// <summary>
    /// Used for ForEachEvent.
    /// </summary>
    ForEachHandler,

    /// <summary>
    /// Used for ReduceEvent.
    /// </summary>
    ReduceHandler,

    /// <summary>
    /// Used for SingleObjectEvent.
    /// </summary>
    SingleObjectHandler,

    /// <summary>
    /// Used for EventExceptionEvent.
    /// </summary>
    EventDeliveryExceptionHandler,
}
