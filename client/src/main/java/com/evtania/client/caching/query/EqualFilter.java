/*
 * Equality comparison that differs from the other comparisons only in that a literal comparison
 * may also yield a hash lookup expression.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;

/**
 * Equality comparison
 *
 */
class EqualFilter extends CompareFilter
{
    public EqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public EqualFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        return QueryContext.COMPARISON_OP.Equal;
    }

    @Override
    protected HashQueryExpression getHashQueryExpression(QueryContext qc, int slotNumber,
                                                         int secondSlotNumber)
    {
        HashQueryExpression hqo;
        
        // getHashSlot maps the property slot to a hash table number; a negative result means no
        // hash table covers the property, and the empty default expression is used instead.
        int hashtableNumber = qc.getHashSlot(slotNumber);
        
        if(hashtableNumber>=0)
        {
            hqo = new HashQueryExpression(hashtableNumber, slotNumber, secondSlotNumber);
        }
        else
        {
            hqo = new HashQueryExpression();
        }
        
        return hqo;
    }
}
