package com.evtania.client.caching;

/**
 * Callback extension allowing for client-side parameterization of cache operations.
 * @param <P> the type of the parameter
 */
@SuppressWarnings("UnusedDeclaration")
public interface ParamHolder<P> {

    /**
     * Converts parameters pushed to the cache as byte[] back into a parameter object.
     * @param serializedParam parameters serialized to byte[].
     */
    P getParam(byte[] serializedParam);
}
