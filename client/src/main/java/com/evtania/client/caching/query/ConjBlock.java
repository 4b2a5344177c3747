/*
 * Holds an AND of OR-groups of literals and combines with other blocks, mutating itself wherever
 * the result keeps that shape. ConjBlock OR ConjBlock distributes, building one group for each
 * pair of groups, and falls back to UndefinedBlock when that product would exceed MAX_SIZE.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.UndefinedBlock;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Represents conjunction of disjunctive blocks (Literal expressions)
 * which are of type <typeparamref name="L"/>
 *
 */
public class ConjBlock<L> implements Block<L>
{
    public final Collection<DisjBlock<L>> matchAll = new HashSet<DisjBlock<L>>();
    public static int MAX_SIZE = 255;

    public Block<L> add(DisjBlock<L>... disjBlocks)
    {
        matchAll.addAll(Arrays.asList(disjBlocks));
        return this;
    }

    @Override
    public Block<L> and(ConjBlock<L> that)
    {
        matchAll.addAll(that.matchAll);
        return this;
    }
    


    @Override
    public Block<L> or(ConjBlock<L> that)
    {
        // Checks the size of the cross product; e.g. 16 groups times 16 gives 256, which is above
        // 255, so the result becomes undefined instead of growing.
        if(matchAll.size()*that.matchAll.size() > MAX_SIZE)
        {
            return UndefinedBlock.<L>instance();
        }

        ConjBlock<L> newBlock = new ConjBlock<L>();

        for(DisjBlock<L> thatDisjBlock: that.matchAll)
        {
            for(DisjBlock<L> thisDisjBlock: matchAll)
            {
                newBlock.matchAll.add(new DisjBlock<L>(thisDisjBlock).add(thatDisjBlock));
            }
        }

        return newBlock;
    }

    @Override
    public Block<L> and(DisjBlock<L> that)
    {
        matchAll.add(that);

        return this;
    }

    @Override
    public Block<L> or(DisjBlock<L> that)
    {
        // Adding the OR-group's literals to every existing group applies distribution in place:
        // (a)(b) or (c) becomes (a or c)(b or c).
        for(DisjBlock<L> disjBlock: matchAll)
        {
            disjBlock.add(that);
        }

        return this;
    }

    @Override
    public Block<L> and(UndefinedBlock<L> that)
    {
        // Undefined is treated like an always-true operand: AND keeps this block, while OR below
        // yields undefined.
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
