/*
 * Pools reusable resources in a fixed set of slots picked by hashing the calling thread's id, so
 * threads mostly lock different slots. getResource takes the first buffered resource in its slot
 * or builds a new one through the factory, and requires the resource's use count to become exactly
 * 1. releaseResource requires the count to fall back to 0, then pushes the resource onto the front
 * of the releasing thread's slot unless that slot is already full. Each slot's list is locked by
 * synchronizing on the list itself.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.util.Hashing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;

public class ResourceRecycler<R extends ResourceAllocationValidator> {
    private final ResourceFactory<R> resourceFactory;

    private final int maxBufferedResources;

    /**
     * One list per slot; each list is also the lock for its slot, so work in one slot never blocks
     * another.
     */
    private final ArrayList<LinkedList<R>> resourceBuffer;
    private final int slotCount;

    public ResourceRecycler(ResourceFactory<R> resourceFactory, int maxBufferedResources) {
        this.resourceFactory = resourceFactory;
        this.maxBufferedResources = maxBufferedResources;

        this.resourceBuffer = new ArrayList<LinkedList<R>>();

        // Four slots per available processor, e.g. 8 processors give 32 slots; the count is fixed
        // once the recycler is built.
        slotCount = Runtime.getRuntime().availableProcessors() * 4;

        for (int i=0; i < slotCount; ++i) {
            resourceBuffer.add(new LinkedList<R>());
        }
    }

    public R getResource() throws ExecutionException {
        R resource = null;

        // The slot depends only on the calling thread, so a resource released by a different
        // thread goes into that thread's slot, not the one it came from.
        int slot = (int) (Hashing.getHash(Thread.currentThread().getId()) % slotCount);

        synchronized (resourceBuffer.get(slot)) {
            if (!resourceBuffer.get(slot).isEmpty()) {
                resource = resourceBuffer.get(slot).removeFirst();
            }

            if (resource == null) {
                // Runtime exceptions from the factory pass through as they are; checked ones are
                // wrapped in ExecutionException.
                try {
                    resource = resourceFactory.getNewResource();
                } catch (RuntimeException re) {
                    throw re;
                } catch (Exception e) {
                    throw new ExecutionException(e);
                }
            }
        }

        int useCount = resource.incrementUseCount();

        // A count other than 1 means some other holder has not released this resource yet; the
        // error is logged and thrown instead of handing it out.
        if (useCount != 1) {
            AssertionError err = new AssertionError("Resource use count not 1 on allocation: " + useCount);
            LogManager.getLogger(getClass()).error("Resource allocation failed", err);
            throw err;
        }

        return resource;
    }

    public void releaseResource(R resource) {
        int useCount = resource.decrementUseCount();
        if (useCount != 0) {
            AssertionError err = new AssertionError("Resource use count not 0 on deallocation: " + useCount);
            LogManager.getLogger(getClass()).error("release failed", err);
            throw err;
        }
        int slot = (int) (Hashing.getHash(Thread.currentThread().getId()) % slotCount);
        synchronized (resourceBuffer.get(slot)) {
            if (resourceBuffer.get(slot).size() >= maxBufferedResources) { return; // The recycler is full.  Let the struct go out of scope and be GCed
            }
            // addFirst paired with removeFirst makes each slot a stack, so the most recently
            // released resource is handed out first.
            resourceBuffer.get(slot).addFirst(resource);
        }
    }
}
