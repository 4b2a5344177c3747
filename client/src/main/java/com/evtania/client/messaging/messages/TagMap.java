package com.evtania.client.messaging.messages;

import com.evtania.client.caching.CacheException;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.Request;
import com.evtania.client.messaging.Reply;
import com.evtania.client.util.BitConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    private static HashMap<Integer, GridConnectionImpl> connectionByAppId = new HashMap<Integer, GridConnectionImpl>();
    private final int _appId;
    private final GridConnectionImpl _connection;
    /**
     * The map of this app is one object of the system app, its id made of MGTI_OBJID_QUERY_SPEC and the appId.
     */
    private final ObjectKey _key;
    private VersionToken _version;

    /**
     * Each cache names the connection through which the TagMap of its app reads and writes the map.
     * Another connection may lead to another grid, so the map is then read again.
     */
    public static void setConnection(int appId, GridConnectionImpl connection)
    {
        synchronized (_staticLock)
        {
            if (connectionByAppId.put(appId, connection) != connection)
            {
                tagMapByAppId.remove(appId);
            }
        }
    }
    
    /**
     * Created lazily under a static lock so that concurrent callers for one appId receive the same
     * instance. An entry is dropped only when setConnection names another connection for its app.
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
        _appId = appId;
        // Called from getTagMap, under _staticLock.
        _connection = connectionByAppId.get(appId);
        if (_connection == null)
        {
            throw new CacheException("No cache of app " + appId + " is connected");
        }
        byte[] id = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MGTI_OBJID_QUERY_SPEC).putInt(appId).array();
        _key = new ObjectKey(SOSSLIB_SYSTEM_APP_ID, id, (short) 0);
        tagToIndexMap = getOrCreateMap();
    }
    
    /**
     * Tags not in the map yet get the next free bits, added to the map in the grid first, so that
     * every client of the app uses the same bit for a tag.
     */
    public SparseBitmap getBitsCorrespondingTo(Collection<String> tags) throws CacheException
    {
        TagToIndexMap map = tagToIndexMap;
        if (!map.keySet().containsAll(tags))
        {
            synchronized (_lock)
            {
                while (true)
                {
                    map = getOrCreateMap();
                    boolean added = false;
                    for (String tag : tags)
                    {
                        if (!map.containsKey(tag))
                        {
                            map.addTag(tag);
                            added = true;
                        }
                    }
                    if (!added || update(map))
                    {
                        break;
                    }
                }
                tagToIndexMap = map;
            }
        }
        SparseBitmap sb = new SparseBitmap();
        for (String tag : tags)
        {
            sb.set(map.get(tag));
        }
        return sb;
    }
    
    /**
     * Reads the map from the grid, creating an empty one there if there is none; remembers its
     * version for update.
     */
    private TagToIndexMap getOrCreateMap() throws CacheException
    {
        while (true)
        {
            ReadObjectReply read = send(new ReadObjectRequest(_key, null, null, false, false, false,
                ReadPolicyBuilder.defaultPolicy()));
            if (read.getRequestStatus() == RequestStatus.ObjectRetrieved)
            {
                _version = read.getVersionToken();
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(read.value())))
                {
                    return (TagToIndexMap) in.readObject();
                }
                catch (IOException | ClassNotFoundException e)
                {
                    throw new CacheException("Cannot read the tag map of app " + _appId, e);
                }
            }
            if (read.getRequestStatus() != RequestStatus.ObjectNotFound)
            {
                throw new CacheException("Cannot read the tag map of app " + _appId + ": " + read.getRequestStatus());
            }
            TagToIndexMap map = new TagToIndexMap();
            PutObjectReply put = send(new PutObjectRequestBuilder(_key, serialize(map))
                .objectMustNotExist(true).withCreatePolicy(null).build());
            if (put.getRequestStatus() == RequestStatus.ObjectAdded)
            {
                _version = put.getVersionToken();
                return map;
            }
            if (put.getRequestStatus() != RequestStatus.ObjectExists)
            {
                throw new CacheException("Cannot create the tag map of app " + _appId + ": " + put.getRequestStatus());
            }
        }
    }

    /**
     * Writes the map if the grid still holds the version it was read at; false if another client
     * changed it meanwhile.
     */
    private boolean update(TagToIndexMap map) throws CacheException
    {
        PutObjectReply put = send(new PutObjectRequestBuilder(_key, serialize(map)).objectMustExist(true)
            .updateIfSameVersion(true).withVersionToken(_version).withCreatePolicy(null).build());
        if (put.getRequestStatus() == RequestStatus.ObjectUpdated)
        {
            _version = put.getVersionToken();
            return true;
        }
        if (put.getRequestStatus() == RequestStatus.ObjectVersionMismatch
            || put.getRequestStatus() == RequestStatus.ObjectNotFound)
        {
            return false;
        }
        throw new CacheException("Cannot update the tag map of app " + _appId + ": " + put.getRequestStatus());
    }

    private byte[] serialize(TagToIndexMap map) throws CacheException
    {
        try
        {
            return BitConverter.serializeObject(map);
        }
        catch (IOException e)
        {
            throw new CacheException("Cannot write the tag map of app " + _appId, e);
        }
    }

    private <T extends Reply> T send(Request<T> request) throws CacheException
    {
        try
        {
            return _connection.submitRequestSync(request);
        }
        catch (MessagingException e)
        {
            throw new CacheException("Cannot reach the tag map of app " + _appId, e);
        }
    }
}
