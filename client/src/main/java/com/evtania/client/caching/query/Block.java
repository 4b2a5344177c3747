/*
 * Double-dispatch interface for combining literal blocks: the generic and/or overloads forward to
 * the argument, which calls back the typed overload that matches the receiver's concrete class.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.UndefinedBlock;

/**
 * This interface enables conjunction and disjunction of blocks
 *
 *
 */
public interface Block<L>
{
    Block<L> and(ConjBlock<L> that);
    Block<L> and(DisjBlock<L> that);
    Block<L> and(UndefinedBlock<L> that);

    Block<L> or(ConjBlock<L> that);
    Block<L> or(DisjBlock<L> that);
    Block<L> or(UndefinedBlock<L> that);

    Block<L> and(Block<L> that);
    Block<L> or(Block<L> that);
}
