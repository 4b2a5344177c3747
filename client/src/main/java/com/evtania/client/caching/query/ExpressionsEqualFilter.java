package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Class that implements equality "C = D", where C and D are two logical expressions returning Boolean value
 * Either both or no one are true
 * @see FilterFactory#expressionsEqual(Filter, Filter)
 *
 */
class ExpressionsEqualFilter extends CombinedFilter
{
    public ExpressionsEqualFilter(Filter firstFilter, Filter secondFilter)
    {
        super(firstFilter, secondFilter);
    }

    /**
     * Relies on the default getHashQueryExpression, so the result carries an empty hash expression
     * even when both operands have one.
     */
    @Override
    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.Equals;
    }

    //HashQueryExpressions combining is not supported here
}
