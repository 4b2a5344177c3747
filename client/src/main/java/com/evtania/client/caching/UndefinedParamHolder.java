/*
 * Fallback ParamHolder that cannot deserialize parameters: each getParam call logs an error naming
 * the ServiceEvents setters that take a real holder, then returns null.
 */
package com.evtania.client.caching;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UndefinedParamHolder<P> implements ParamHolder<P> {
    private final Logger _logger = LogManager.getLogger(UndefinedParamHolder.class.getName());

    @Override
    public P getParam(byte[] serializedParam) {
        _logger.error("No param holder defined. Add param holder in: " +
                "ServiceEvents.setForEachEventHandler(Cache<K,V>, String, CacheEntryForEachHandler<K,V,P>, ParamHolder<P>)" +
                "or ServiceEvents.setReduceEventHandler(Cache<K,V>, String, CacheEntryReduceHandler<K,V,P,M,R,A>, ParamHolder<P>)");
        return null;
    }
}
