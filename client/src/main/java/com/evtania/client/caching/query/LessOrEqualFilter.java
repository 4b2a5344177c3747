package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Starts the <see cref="Filter" /> for value less or equal to the
 * value of a given property.
 */
class LessOrEqualFilter extends CompareFilter
{
    public LessOrEqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public LessOrEqualFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        // This is an ordering comparison, so checkType rejects BOOLEAN, BYTEARRAY and GUID
        // properties.
        return QueryContext.COMPARISON_OP.LessOrEqual;
    }
}
