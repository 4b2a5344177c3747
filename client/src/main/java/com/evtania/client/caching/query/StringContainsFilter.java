/*
 * Compare filter for string containment, tested either against a literal value or against a second
 * property, with optional case sensitivity.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.QueryContext;
import com.evtania.client.messaging.messages.ValueType;

class StringContainsFilter extends CompareFilter
{
	boolean caseSensitive;
	boolean propertyContainsQueryString;

	/**
	 * Leaves propertyContainsQueryString false, so isReverseComparison reports true for
	 * property-to-property comparisons.
	 */
	public StringContainsFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor, boolean caseSensitive)
	{
		super(propertyName, secondPropertyDescriptor);
		this.caseSensitive = caseSensitive;
	}
	public StringContainsFilter(String propertyName, String value, boolean propertyContainsQueryString, boolean caseSensitive)
	{
		super(propertyName, value);
		this.caseSensitive = caseSensitive;
		this.propertyContainsQueryString = propertyContainsQueryString;
	}
	@Override
	QueryContext.COMPARISON_OP getComparisonOp()
	{
		// Case handling is carried in the comparison op: true gives CaseSensitive, false gives
		// CaseInsensitive.
		return caseSensitive ? QueryContext.COMPARISON_OP.CaseSensitive :
				QueryContext.COMPARISON_OP.CaseInsensitive;
	}
	@Override
	protected void checkType(ValueType type) throws CacheObjectAttributeException
	{
		// Only STRING values are accepted; any other type, including null, raises the exception.
		if (type != ValueType.STRING)
		{
			throw new CacheObjectAttributeException("Contains operation is not supported for "+type);
		}
	}

	@Override
	QueryContext.OP_CODE getOpCode()
	{
		return QueryContext.OP_CODE.StringContains;
	}

	@Override
	boolean isReverseComparison(){
		return !propertyContainsQueryString;
	}
}
