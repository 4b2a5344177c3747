package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

import java.io.Serializable;

/**
 * Base class of query filters; each filter is turned into byte-code by {@link #setupFilter}.
 *
 */
@SuppressWarnings("serial")
public abstract class Filter implements Serializable
{
    /**
     * Implementations may add values to qc, so one context collects the values of a whole filter
     * tree.
     */
    public abstract ByteQuery setupFilter(QueryContext qc) throws CacheObjectAttributeException;
}
