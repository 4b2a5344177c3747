/*
 * Assigns consecutive bit indexes to tag strings and keeps the largest index handed out. An
 * index-to-tag map is built on the first getTag and then kept in step by addTag.
 */
package com.evtania.client.messaging.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class TagToIndexMap extends HashMap<String, Integer>
{
    Map<Integer, String> reverseMap = null;
    /**
     * Starts at -1 so that the first tag gets index 0.
     */
    int _maxIndexInUse = -1;

    private int allocateIndex()
    {
        _maxIndexInUse++;
        return _maxIndexInUse;
    }

    /**
     * Does not check whether the tag is already present. Adding it again maps it to a new index
     * while the old index stays counted, so callers check containsKey first.
     */
    public int addTag(String tag)
    {
        int newIndex = allocateIndex();
        put(tag, newIndex);
        if (reverseMap != null)
        {
            reverseMap.put(newIndex, tag);	
        }
        return newIndex;
    }

    public int getBitsRequired()
    {
        // With tags at 0, 1 and 2, this gives 3.
        return _maxIndexInUse + 1;
    }

    public String getTag(int index)
    {
        // Built once from the current entries. Later additions through addTag keep it up to date,
        // but entries put directly into the map do not.
        if (reverseMap == null)
        {
            reverseMap = new HashMap<Integer, String>(size());
            
            for (Map.Entry<String, Integer> entry : entrySet())
            {
                reverseMap.put(entry.getValue(), entry.getKey());
            }
        }
        
        return reverseMap.get(index);
    }

    public Set<String> getAllTags()
    {
        return keySet();
    }
}
