/*
 * Produces new resources of type R; creating one may throw any exception.
 */
package com.evtania.client.messaging.messages;

public interface ResourceFactory <R>{    
	public R getNewResource() throws Exception;
}
