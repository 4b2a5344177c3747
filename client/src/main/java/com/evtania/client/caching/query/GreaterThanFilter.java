package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;

/**
 * Filter that is true for items with values that are greater than the given.
 * 
 *
 */
public class GreaterThanFilter extends CompareFilter
{
    public GreaterThanFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public GreaterThanFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        // This is an ordering comparison, so checkType rejects BOOLEAN, BYTEARRAY and GUID
        // properties.
        return QueryContext.COMPARISON_OP.GreaterThan;
    }
}
