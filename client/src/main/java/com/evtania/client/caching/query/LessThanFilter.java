package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Begins the <see cref="Filter" /> for value less than the value of a
 * given property.
 */
class LessThanFilter extends CompareFilter
{
    public LessThanFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public LessThanFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        // This is an ordering comparison, so checkType rejects BOOLEAN, BYTEARRAY and GUID
        // properties.
        return QueryContext.COMPARISON_OP.LessThan;
    }
}
