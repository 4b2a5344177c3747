package com.evtania.client.messaging.messages;

/**
 * Interface exposed by a resource that can be recycled and reused.
 */
public interface RecyclableResource {
	/**
	 * Recycles the resource.
	 */
	public void recycle();
	/**
	 * Initializes the resource for use.
	 */
	public void initialize();
	/**
	 * Cleans up the resource before it is reused.
	 */
	public void conditionResource();
}
