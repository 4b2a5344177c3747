/*
 * Combined filter that joins two filters under the Or opcode.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;

class OrFilter extends CombinedFilter
{
	public OrFilter(Filter filter1, Filter filter2)
	{
		super(filter1, filter2);
	}

	@Override
	QueryContext.OP_CODE getOpCode()
	{
		return QueryContext.OP_CODE.Or;
	}

	/**
	 * The hash expression is the first query's expression combined with the second's through
	 * combineForOr, so operand order follows argument order.
	 */
	@Override
	public HashQueryExpression getHashQueryExpression(ByteQuery one, ByteQuery other)
	{
		return one.hashExpression.combineForOr(other.hashExpression);
	}
}
