/*
 * Acts as the identity block when combining query blocks with and, and as an absorbing block with
 * or. The overloads taking ConjBlock, DisjBlock or UndefinedBlock return the other block for and,
 * and this undefined instance for or. The overloads taking a plain Block hand the call to the
 * other block with this as the argument, so the other block's type picks the overload.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.Block;
import com.evtania.client.caching.query.ConjBlock;
import com.evtania.client.caching.query.DisjBlock;

public class UndefinedBlock<L> implements Block<L>
{
    /**
     * A single raw instance shared by every element type L.
     */
    public static final UndefinedBlock INSTANCE = new UndefinedBlock();

    public Block<L> and(ConjBlock<L> that)
    {
        return that;
    }

    public Block<L> and(DisjBlock<L> that)
    {
        return that;
    }

    public Block<L> and(UndefinedBlock<L> that)
    {
        return that;
    }

    public Block<L> or(ConjBlock<L> that)
    {
        return instance();
    }

    public Block<L> or(DisjBlock<L> that)
    {
        return instance();
    }

    public Block<L> or(UndefinedBlock<L> that)
    {
        return instance();
    }

    public Block<L> and(Block<L> that)
    {
        // Dispatches on the runtime type of that, so that block's own and overload for
        // UndefinedBlock decides the result.
        return that.and(this);
    }

    public Block<L> or(Block<L> that)
    {
        return that.or(this);
    }

    @SuppressWarnings("unchecked")
    public static <L> Block<L> instance()
    {
        // The unchecked cast is needed because one instance serves every L.
        return INSTANCE;
    }
}
