package com.evtania.client.caching;

/**
 * Used to track the version of a cached object.
 */
public abstract class VersionToken {
    /**
     * These fields are set only by subclasses; this class never assigns them.
     */
    protected int _version;
    protected boolean _hasValue;

    // protected so that only sub-classes can initialize members.
    protected VersionToken() {
        //Empty
    }

    /**
     * Returns the instance version.
     * @return the version
     */
    public int version() {
        return _version;
    }

    /**
     * Returns whether the version token was tracking a value
     * @return true if the token tracked a version, false if not
     */
    public boolean hasValue() {
        return _hasValue;
    }

    /**
     * Each call returns a new token that always reports version 0 and no value, ignoring its
     * fields.
     */
    public static VersionToken emptyVersionToken() {
        return new VersionToken() {
            @Override
            public int version() {
                return 0;
            }

            @Override
            public boolean hasValue() {
                return false;
            }
        };
    };
}
