/*
 * Hash-index priority with a numeric weight; HashIndexCandidateList sorts by this value, larger
 * first, and skips NotHashable.
 */
package com.evtania.client.caching.query;

/**
 * Auxiliary enumerable for hashed indexes
 *
 */
public enum HashIndexPriority
{
    NotHashable (0), Hashable (1), HighPriorityHashable (5);
    
    private final int _value;
    HashIndexPriority(int value)
    {
        _value = value;
    }

    public int getValue()
    {
     return _value;
    }
}
