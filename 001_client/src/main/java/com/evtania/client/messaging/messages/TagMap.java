package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CacheException;

import java.util.Collection;
import java.util.HashMap;

/**
 * There is one TagMap per appId, shared by every TagHolder of that app.
 */
public class TagMap
{
    private final Object _lock = new Object();
    static final int SOSSLIB_SYSTEM_APP_ID = 0x30000000;
    static final int MGTI_OBJID_QUERY_SPEC = 0xBDBD2222;
    /**
     * volatile makes a newly assigned map visible to other threads without taking _lock.
     */
    volatile TagToIndexMap tagToIndexMap = new TagToIndexMap();
    private static final Object _staticLock = new Object();    
    private static HashMap<Integer, TagMap> tagMapByAppId = new HashMap<Integer, TagMap>();
    
    /**
     * Created lazily under a static lock so that concurrent callers for one appId receive the same
     * instance. Entries are never removed.
     */
    public static TagMap getTagMap(int appId) throws CacheException
    {
        synchronized (_staticLock)
        {
            TagMap map = tagMapByAppId.get(appId);
            if (map != null)
            {
                return map;
            }
            map = new TagMap(appId);
            tagMapByAppId.put(appId, map);
            return map;
        }
    }
    
    TagMap(int appId) throws CacheException
    {
    }
    
    public SparseBitmap getBitsCorrespondingTo(Collection<String> tags) throws CacheException
    {
        return null;
    }
    
    private TagToIndexMap getOrCreateMap() throws CacheException
    {
        return null;
    }
}
