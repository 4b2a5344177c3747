/*
 * Base for comparing one indexed property against a literal value or against a second indexed
 * property. setupFilter resolves the property name to a slot and value type in the QueryContext,
 * validates the type for the subclass's comparison operator, and emits a six-byte instruction
 * through ByteQuery.getBytecode. A literal is registered in the context as a typed value, and the
 * slot it gets back becomes the second operand; only this path consults getHashQueryExpression,
 * which EqualFilter overrides. Unknown property names, mismatched types and rejected values all
 * surface as CacheObjectAttributeException.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;
import com.evtania.client.messaging.messages.TypedIndexValue;
import com.evtania.client.messaging.messages.ValueType;

/**
 * Class that creates compare filter 
 * 
 *
 */
abstract class CompareFilter extends Filter
{
    private final String _propertyName;
    /**
     * Exactly one of the second name and the value is used: the value constructor leaves the
     * second name null, the property constructor leaves the value null, and setupFilter branches
     * on the second name.
     */
    private final String _secondPropertyName;
    private final Object _value;

    /**
     * Compare Filter.
     * 
     * @param propertyName
     *            indexed property name
     * @param value
     *            value
     */
    CompareFilter(String propertyName, Object value)
    {
        if (propertyName == null)
        {
            throw new IllegalArgumentException("Property Name cannot be null.");
        }

        // The value itself is not checked here; a bad value only shows up in setupFilter, where an
        // IllegalArgumentException from building or registering it becomes
        // CacheObjectAttributeException.
        _propertyName = propertyName;
        _value = value;
        _secondPropertyName = null;
    }

    /**
     * Compare Filter.
     * 
     * @param propertyName
     *            indexed property name
     * @param secondPropertyDescriptor
     *            second property name
     */
    CompareFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        if (propertyName == null)
        {
            throw new IllegalArgumentException("Property Name cannot be null.");
        }

        if (secondPropertyDescriptor == null)
        {
            throw new IllegalArgumentException("Second property Name cannot be null.");
        }

        _propertyName = propertyName;
        // Only the descriptor's name is kept; the second property's slot and type are resolved
        // later against the QueryContext.
        _secondPropertyName = secondPropertyDescriptor.getPropertyName();
        _value = null;
    }

    @Override
    public ByteQuery setupFilter(QueryContext qc)
        throws CacheObjectAttributeException
    {
        int slotNumber = qc.getSlotNumber(_propertyName);
        ValueType type = qc.getValueType(_propertyName);

        // A negative slot or a missing type means the context has no index for this name, which
        // ends in the exception at the bottom.
        if (slotNumber >= 0 && type != null)
        {
            // Validation runs before the literal is added to the context, so a rejected comparison
            // registers no value.
            checkType(type); // verifying type of indexed value

            if (_secondPropertyName == null)
            {
                int secondSlotNumber;
                HashQueryExpression hqo;
                try
                {
                    // addTypeValue stores the literal in the context and returns its slot, which
                    // becomes the second operand of the instruction.
                    secondSlotNumber = qc.addTypeValue(new TypedIndexValue(type, _value));
                    hqo = getHashQueryExpression(qc, slotNumber, secondSlotNumber);
                }
                catch (IllegalArgumentException e)
                {
                    throw new CacheObjectAttributeException(
                                    "Index value in filter is of wrong type", e);
                }

                byte[] byteQuery;

                // Reverse comparison swaps both the comparands kind and the slot order, so the
                // literal comes first; e.g. property slot 3 and literal slot 7 encode as 7 then 3.
                if(!isReverseComparison())
                {
                    byteQuery = ByteQuery.getBytecode(getOpCode(), getComparisonOp(),
                                                      QueryContext.COMPARANDS.PropertySpecWithQuerySpec, slotNumber, secondSlotNumber);
                }
                else
                {
                    byteQuery = ByteQuery.getBytecode(getOpCode(), getComparisonOp(),
                                                      QueryContext.COMPARANDS.QuerySpecWithPropertySpec, secondSlotNumber, slotNumber);
                }
                
                return new ByteQuery(byteQuery, hqo);
            }
            else
            {
                int secondSlotNumber = qc.getSlotNumber(_secondPropertyName);
                ValueType secondType = qc.getValueType(_secondPropertyName);

                if (secondSlotNumber >= 0 && secondType != null)
                {
                    // Both properties must share one value type; checkType ran only on the first,
                    // and this equality check covers the second.
                    if (!secondType.equals(type))
                    {
                        throw new CacheObjectAttributeException(
                                        "Return types of indexed methods do not match");
                    }

                    // Property-to-property comparisons use the single-argument ByteQuery
                    // constructor, so they carry an empty hash expression and add no literal to
                    // the context.
                    return new ByteQuery(ByteQuery.getBytecode(getOpCode(),
                                                               getComparisonOp(),
                                                               QueryContext.COMPARANDS.PropertySpecWithPropertySpec,
                                                               slotNumber, secondSlotNumber));
                }
                else
                {
                    throw new CacheObjectAttributeException(
                                    "Illegal index value name in filter: " + _secondPropertyName);
                }
            }
        }
        else
        {
            throw new CacheObjectAttributeException("Illegal index value name in filter: "
                            + _propertyName);
        }
    }

    /**
     * The default gives no hash lookup; the literal slot is passed in so an override can pair it
     * with the property's hash table.
     */
    protected HashQueryExpression getHashQueryExpression(QueryContext qc, int slotNumber,
                                                         int secondSlotNumber)
    {
        return new HashQueryExpression();
    }

    /**
     * Verifies if type of indexed values in this filter is valid
     * 
     * @throws CacheObjectAttributeException
     */
    protected void checkType(ValueType type)
        throws CacheObjectAttributeException
    {
        // The ordering operators reject BOOLEAN, BYTEARRAY and GUID values; Equal, NotEqual and
        // any other operator accept every type.
        switch (getComparisonOp())
        {
            case LessThan:
            case LessOrEqual:
            case GreaterOrEqual:
            case GreaterThan:
            {
                switch (type)
                {
                    case BOOLEAN:
                    case BYTEARRAY:
                    case GUID:
                    {
                        throw new CacheObjectAttributeException("Can't compare properties of "
                                                                        + type + " type");
                    }
                }

                break;
            }
        }
    }

    abstract QueryContext.COMPARISON_OP getComparisonOp();

    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.Compare;
    }
    
    /**
     * Overriding this to return true places the literal operand before the property; see
     * setupFilter.
     */
    boolean isReverseComparison()
    {
        return false;
    }
}
