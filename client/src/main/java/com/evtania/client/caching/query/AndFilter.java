/*
 * Gives the AND node of a filter tree. CombinedFilter writes its opcode ahead of both children's
 * bytecode, and this class also merges the two children's hash expressions with combineForAnd.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;

/**
 * Class that implements Logical "AND" of filters
 * 
 *
 */
class AndFilter extends CombinedFilter
{
    public AndFilter(Filter firstFilter, Filter secondFilter)
    {
        super(firstFilter, secondFilter);
    }

    @Override
    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.And;
    }

    @Override
    public HashQueryExpression getHashQueryExpression(ByteQuery first, ByteQuery second)
    {
        return first.hashExpression.combineForAnd(second.hashExpression);
    }
}
