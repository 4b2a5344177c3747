/*
 * Extends ResourceRecycler so that every struct it hands out starts from the same initialized
 * bytes. The constructor borrows one instance and records its size. It then runs initialize,
 * copies the instance's bytes into a template and returns the instance to the pool. Each
 * getResource copies that template over the recycled instance's array and then calls
 * conditionResource.
 */
package com.evtania.client.messaging.messages;

import java.util.concurrent.ExecutionException;

public class StructRecycler<R extends SossStruct & RecyclableResource & ResourceAllocationValidator> extends ResourceRecycler<R>
{
    private byte[] _serializedStructTemplate = null;
    /**
     * Stays -1 only until the constructor records the prototype's size.
     */
    private int _resourceSize = -1;

    public StructRecycler(ResourceFactory<R> resourceFactory, int maxBufferedResources)
    {
        super(resourceFactory, maxBufferedResources);

        R prototypeInstance;
        try
        {
            prototypeInstance = super.getResource();
        }
        catch(Exception ex)
        {
            // The constructor declares no checked exceptions, so any failure to get the prototype
            // becomes an AssertionError.
            throw new AssertionError(ex);
        }

        _resourceSize = prototypeInstance.size();
        prototypeInstance.initialize();

        byte[] resourceBuffer = new byte[prototypeInstance.size()];
        // The template is a separate array, so later writes to the prototype's array, which goes
        // back to the pool, do not change it.
        System.arraycopy(prototypeInstance.array(), 0, resourceBuffer, 0, prototypeInstance.size());
        _serializedStructTemplate = resourceBuffer;

        super.releaseResource(prototypeInstance);
    }

    @Override
    public R getResource()
    {
        try
        {
            R recycledInstance = super.getResource();
            // Only template-length bytes are overwritten, so the byte state left by a previous
            // user is reset before conditionResource runs.
            System.arraycopy(_serializedStructTemplate, 0, recycledInstance.array(), 0, _serializedStructTemplate.length);
            recycledInstance.conditionResource();
            return recycledInstance;
        }
        catch(ExecutionException ex)
        {
            // Only ExecutionException is converted here, and any other exception from the base
            // class propagates unchanged.
            throw new AssertionError(ex);
        }
    }

    public int getResourceSize()
    {
        return _resourceSize;
    }
}
