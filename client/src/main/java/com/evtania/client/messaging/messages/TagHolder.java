/*
 * Holds the tags of an object in one of two modes. Before it is linked to a cache, the tags are
 * plain strings in tagSet. After onSave, or after readExternal finds appId >= 0, they are bits in
 * a SparseBitmap. The bit numbers come from TagMap.getTagMap(appId), which also allocates bits for
 * tags it has not seen. Every public method is synchronized on the holder, and clearTags returns
 * it to unlinked mode. Serialization writes only the bitmap and appId, so strings added before
 * linking are not written.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CacheException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class TagHolder implements Externalizable
{
    /**
     * Used only in linked mode, and starts empty.
     */
    SparseBitmap sb = new SparseBitmap();
    /**
     * -1 marks "not linked to an app", and readExternal treats any negative value that way.
     */
    int appId = -1;
    boolean linkedToCache = false;
    /**
     * Stays null until the first addTags in unlinked mode, and onSave and clearTags reset it to
     * null.
     */
    Set<String> tagSet;

    public synchronized void addTags(String... tags) throws CacheException
    {
        if (tags == null)
        {
            throw new IllegalArgumentException("Tag collection cannot be null");
        }
        
        if (!linkedToCache)
        {
            if (tagSet == null)
            {
                tagSet = new HashSet<String>();
            }
            
            tagSet.addAll(Arrays.asList(tags));
        }
        else
        {
            // The OR result is assigned back, so sb gains the bits of the given tags. Tags new to
            // the app first get bits in the shared map.
            sb = sb.Or(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
        }
    }

    public synchronized void removeTags(String... tags) throws CacheException
    {
        if (tags == null)
        {
            throw new IllegalArgumentException("Tag collection cannot be null");
        }
        
        if (!linkedToCache)
        {
            if (tagSet != null)
            {
                tagSet.removeAll(Arrays.asList(tags));
            }
        }
        else
        {
            // In linked mode, even removing a tag the app has never used allocates a bit for it in
            // the TagMap before clearing it.
            sb = sb.clear(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
        }
    }

    public synchronized boolean hasAllTags(String... tags) throws CacheException
    {
        if (tags == null)
        {
            throw new IllegalArgumentException("Tag collection cannot be null");
        }
        
        if (!linkedToCache)
        {
            // With a set present, an empty argument returns true, since containsAll of nothing is
            // true. Without a set, the method falls through to false.
            if (tagSet != null)
            {
                return tagSet.containsAll(Arrays.asList(tags));
            }
            
            return false;	
        }
        
        return sb.matchesAll(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
    }

    public synchronized boolean hasAnyTags(String... tags) throws CacheException
    {
        if (tags == null)
        {
            throw new IllegalArgumentException("Tag collection cannot be null");
        }
        
        if (!linkedToCache)
        {
            if (tagSet != null)
            {
                // Returns on the first tag found, so an empty argument gives false.
                for (String tag : tags)
                {
                    if (tagSet.contains(tag))
                    {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        return (sb.matchesAny(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags))));
    }

    public synchronized void clearTags()
    {
        linkedToCache = false;
        sb = new SparseBitmap();
        tagSet = null;
    }

    public synchronized void onSave(int appId) throws CacheException
    {
        if (linkedToCache)
        {
            // Saving again to the same app changes nothing. Saving to another app is refused
            // because the bits belong to the first app's map.
            if (this.appId != appId)
            {
                throw new IllegalArgumentException("Cannot put tagged object retrieved from cache to other cache. Clear tags first. [" + appId + "," + this.appId + "]");
            }
        }
        else
        {
            // If no tags were added, sb is kept as it is, which is empty after construction or
            // clearTags.
            if (tagSet != null)
            {
                sb = TagMap.getTagMap(appId).getBitsCorrespondingTo(tagSet);	
            }
            
            tagSet = null;
            this.appId = appId;
            linkedToCache = true;
        }
    }

    public synchronized SparseBitmap getTags()
    {
        return sb;
    }

    @Override
    public synchronized void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(sb);
        out.writeInt(appId);
    }
    
    @Override
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        sb = (SparseBitmap) in.readObject();
        appId = in.readInt();

        // A holder that was written while unlinked comes back unlinked with appId -1 and an empty
        // bitmap.
        if (appId >= 0)
        {
            linkedToCache = true;
        }
    }
}
