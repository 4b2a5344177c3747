package com.evtania.client.caching.query;

import com.evtania.client.caching.CacheException;
import com.evtania.client.messaging.messages.TagHolder;

import java.io.Serializable;

/**
 * An implementation of the Taggable interface that may optionally be used
 * by application classes (by containment or aggregation) to add tagging support.
 */
public class TaggableObject implements Taggable, Serializable
{
	/**
	 * Created with the object, so getTags is never null for an instance built by this class.
	 */
	private TagHolder o = new TagHolder();
	@Override
	public TagHolder getTags()
	{
		// Returns the holder itself, not a copy, so changes made through it show up on this
		// object.
		return o;
	}
	/**
	 * All tag operations delegate to the holder and carry its exceptions unchanged.
	 */
	public boolean hasAllTags(String... tags) throws CacheException 
	{
		return o.hasAllTags(tags);
	}
	public boolean hasAnyTags(String... tags) throws CacheException 
	{
		return o.hasAnyTags(tags);
	}
	public void addTags(String... tags) throws CacheException 
	{
		o.addTags(tags);
	}
	public void removeTags(String... tags) throws CacheException 
	{
		o.removeTags(tags);
	}
	public void clearTags() 
	{
		o.clearTags();
	}
}
