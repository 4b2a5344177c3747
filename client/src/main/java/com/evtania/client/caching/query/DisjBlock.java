/*
 * Holds an OR of literals in a set, so duplicate literals collapse. OR with another group merges
 * its literals into this instance; AND with another group wraps both into a new ConjBlock.
 * Combinations with a ConjBlock are handed to that block's typed methods.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.UndefinedBlock;

import java.util.Collection;
import java.util.HashSet;

/**
 * Class represents (Literal or Literal or ... or Literal)
 * where type of literals is <typeparam name="L"></typeparam>
 *
 */
public class DisjBlock<L> implements Block<L>
{
    public final Collection<L> matchAny = new HashSet<L>();

    public DisjBlock(L literal)
    {
        this.matchAny.add(literal);
    }

    /**
     * The copy constructor copies the literals into a new set, so later adds leave the source
     * block untouched; ConjBlock.or relies on this when it pairs groups.
     */
    public DisjBlock(DisjBlock<L> block)
    {
        this.matchAny.addAll(block.matchAny);
    }

    public DisjBlock<L> add(L literal)
    {
        this.matchAny.add(literal);

        return this;
    }

    public DisjBlock<L> add(DisjBlock<L> disjBlock)
    {
        this.matchAny.addAll(disjBlock.matchAny);

        return this;
    }

    @Override
    public Block<L> and(DisjBlock<L> that)
    {
        return new ConjBlock<L>().add(this, that);
    }

    @Override
    public Block<L> or(DisjBlock<L> that)
    {
        matchAny.addAll(that.matchAny);
        return this;
    }

    @Override
    public Block<L> and(ConjBlock<L> that)
    {
        return that.and(this);
    }

    @Override
    public Block<L> or(ConjBlock<L> that)
    {
        return that.or(this);
    }

    @Override
    public Block<L> and(UndefinedBlock<L> that)
    {
        return this;
    }

    @Override
    public Block<L> or(UndefinedBlock<L> that)
    {
        return UndefinedBlock.<L>instance();
    }

    @Override
    public Block<L> and(Block<L> that)
    {
        return that.and(this);
    }

    @Override
    public Block<L> or(Block<L> that)
    {
        return that.or(this);
    }
}
