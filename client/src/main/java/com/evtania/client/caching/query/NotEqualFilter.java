/*
 * Non-equality comparison against a literal or a second property; it keeps the default empty hash
 * expression, so unlike EqualFilter it never yields a hash lookup.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Class for Filters non-equality comparison
 * 
 *
 */
class NotEqualFilter extends CompareFilter
{
    public NotEqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public NotEqualFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        return QueryContext.COMPARISON_OP.NotEqual;
    }
}
