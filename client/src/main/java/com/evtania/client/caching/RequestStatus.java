/*
 * Status codes a request can end with, covering object reads, writes and locks, geo-server
 * outcomes, authorization, events and failure conditions.
 */
package com.evtania.client.caching;

/**
 * The Object status enumeration.
 */
@SuppressWarnings("UnusedDeclaration")
public enum RequestStatus {
    /**
     * Constants carry no explicit values, so inserting or reordering any of them changes the
     * ordinal() of those that follow.
     */
    Success,
    ObjectRemoved,
    ObjectAdded,
    ObjectAddedAndLocked,

    ObjectUpdated,
    ObjectUpdatedAndLockRetained,
    ObjectUpdatedAndUnlocked,

    CacheCleared,

    /**
     * StringKeyCache.retrieve treats only this status as a successful read; any other status there
     * yields an empty string.
     */
    ObjectRetrieved,
    ObjectLocked,
    ObjectRetrievedAndLocked,
    ObjectAlreadyLocked,
    LockLostError,
    ObjectUnlocked,
    GeoServerSuccessfulObjectTakeover,
    GeoServerStaleRead,
    ObjectError,
    NoMemory,
    ObjectNotFound,
    WrongClient,
    NotLicensed,
    NotReady,
    Timeout,
    ReadPending,

    // Compare specific reply codes
    ObjectVersionMismatch,
    ObjectExists,

    AuthNotNeeded,
    NotAuthorized,

    GeoServerRemoteAccessError,
    GeoServerNoActiveRemoteStore,
    GeoServerLocalNameNotSet,
    ProxyFound,

    EventPosted,
    InvokeComplete,
    UnhandledExceptionInCallback,
    NotImplemented,
    WrongEpoch,

    OperationFailed
}
