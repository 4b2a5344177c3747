/*
 * Base for logical filters with one or two operands. setupFilter asks each child for its bytecode
 * against the same QueryContext, then emits the subclass opcode followed by the first child's
 * bytes and then the second's. Subclasses supply the opcode and may override how the children's
 * hash expressions combine; by default the combined result carries an empty HashQueryExpression.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;

/**
 * The entity combining two filters into a single one (with the given logical "AND", "OR", etc. operation)
 * 
 *
 */
abstract class CombinedFilter extends Filter
{
    private final Filter _filter1;
    private final Filter _filter2;

    public CombinedFilter(Filter firstFilter, Filter secondFilter)
    {
        if (firstFilter == null || secondFilter == null)
        { throw new IllegalArgumentException("Query value cannot be null"); }

        _filter1 = firstFilter;
        _filter2 = secondFilter;
    }

    /**
     * The single-operand form leaves the second filter null, which setupFilter treats as a unary
     * node, passing null as the second ByteQuery to getHashQueryExpression.
     */
    public CombinedFilter(Filter firstFilter)
    {
        if (firstFilter == null)
        { throw new IllegalArgumentException("Query value cannot be null"); }

        _filter1 = firstFilter;
        _filter2 = null;
    }

    // generating bytecode for consequent CacheObjectAttributes
    @Override
    public ByteQuery setupFilter(QueryContext qc)
        throws CacheObjectAttributeException
    {
        ByteQuery first = _filter1.setupFilter(qc);
        ByteQuery second = null;

        byte[] toReturn;

        if (_filter2 != null)
        {
            second = _filter2.setupFilter(qc);
            // One byte for the opcode plus both children; e.g. children of 6 and 6 bytes give 13,
            // and the second child is copied starting at offset 7.
            toReturn = new byte[first.fullQuery.length + second.fullQuery.length + 1];
            System.arraycopy(second.fullQuery, 0, toReturn, first.fullQuery.length + 1,
                             second.fullQuery.length);
        }
        else
        {
            toReturn = new byte[first.fullQuery.length + 1];
        }

        toReturn[0] = getOpCode().getValue();

        System.arraycopy(first.fullQuery, 0, toReturn, 1, first.fullQuery.length);

        return new ByteQuery(toReturn, getHashQueryExpression(first, second));
    }

    abstract QueryContext.OP_CODE getOpCode();

    public HashQueryExpression getHashQueryExpression(ByteQuery first, ByteQuery second)
    {
        return new HashQueryExpression();
    }
}
