/*
 * Builds a query that checks whether an object's type-signature property equals the context's type
 * signature. It registers that signature as a query value, then emits Compare/Equal bytecode
 * between the property slot and the new query slot. It pairs that bytecode with a hash query
 * expression.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.ByteQuery;
import com.evtania.client.caching.query.CacheObjectAttributeException;
import com.evtania.client.caching.query.Filter;

/**
 * A filter to determine if a cache object's class/type signature matches that
 * supplied.
 */
class CheckClassFilter extends Filter {
	@Override
	public ByteQuery setupFilter(QueryContext qc) throws CacheObjectAttributeException {
		int propertySlot = qc.getTypeSignatureSlot();
		int querySlot = qc.addTypeValue(new TypedIndexValue(ValueType.TYPESIGNATURE, qc
				.getTypeSignature()));
		int hashtableNumber = qc.getHashSlot(propertySlot);
		HashQueryExpression hqo;
		// A negative hash slot means the property has no hashtable, so an empty expression is used
		// instead.
		if (hashtableNumber >= 0) {
			hqo = new HashQueryExpression(hashtableNumber, propertySlot, querySlot);
		} else {
			hqo = new HashQueryExpression();
		}
		byte[] byteQuery = ByteQuery.getBytecode(QueryContext.OP_CODE.Compare,
				QueryContext.COMPARISON_OP.Equal,
				QueryContext.COMPARANDS.PropertySpecWithQuerySpec, propertySlot, querySlot);
		return new ByteQuery(byteQuery, hqo);
	}

}
