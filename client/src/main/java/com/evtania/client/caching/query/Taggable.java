package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.TagHolder;

/**
 * An optional interface that can be implemented by a cache object class
 * in order to enable tagging support.
 */
public interface Taggable 
{
	/**
	 * Returns the TagHolder for this object.
	 */
	@CacheObjectAttribute
	TagHolder getTags();
}
