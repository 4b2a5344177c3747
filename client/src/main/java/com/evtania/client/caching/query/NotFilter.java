/*
 * Combined filter that wraps a single filter and tags it with the Not opcode.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

class NotFilter extends CombinedFilter
{

    public NotFilter(Filter filter1)
    {
        super(filter1);
    }

    @Override
    QueryContext.OP_CODE getOpCode()
    {
		return QueryContext.OP_CODE.Not;
    }

}
