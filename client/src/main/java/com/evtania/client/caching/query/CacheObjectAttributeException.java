package com.evtania.client.caching.query;

import com.evtania.client.caching.CacheException;

/**
 * Exception is thrown when query using wrong property name is executed.
 *
 */
public class CacheObjectAttributeException extends CacheException
{
    public CacheObjectAttributeException(String msg)
    {
        super(msg);
    }

    public CacheObjectAttributeException(Exception cause)
    {
        super(cause);
    }

    /**
     * CompareFilter uses this form to wrap an IllegalArgumentException raised while registering a
     * filter value.
     */
    public CacheObjectAttributeException(String msg, Exception cause)
    {
        super(msg, cause);
    }
}
