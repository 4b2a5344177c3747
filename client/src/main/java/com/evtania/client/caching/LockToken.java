package com.evtania.client.caching;

/**
 * A {@code LockToken} is an opaque value that is used to prove that an attempt to
 * modify an object is being made by the client that acquired the lock on it.
 */
public abstract class LockToken {

    // The token value and whether a value is set
    protected int _value;
    protected boolean _hasValue;

    /**
     * Protected, so only subclasses such as the anonymous empty token can be created.
     */
    protected LockToken() {

    }

    public int value(){ return _value; }
    public boolean hasValue() { return _hasValue; }

    /**
     * Gets an empty ("null") token that can be used to unconditionally
     * update an object even when it was previously read under a lock.
     *
     * @return an empty LockToken
     */
    public static LockToken emptyLockToken() {
        // Each call returns a new instance. value() always gives 0 and hasValue() false, whatever
        // the protected fields hold.
        return new LockToken() {
            // An empty token reports a zero value and no value set.
            @Override
            public int value() {
                return 0;
            }

            @Override
            public boolean hasValue() {
                return false;
            }
        };
    }
}
