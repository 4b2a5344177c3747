/*
 * Collects hashable index slots with their priority and declaring type, then hands out the best
 * slot numbers in a fixed-size array. Candidates sit in a TreeSet ordered by the comparator below,
 * so iteration order is ranking order, and a candidate that compares equal to an existing one is
 * dropped.
 */
package com.evtania.client.caching.query;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Class contains sorted list of Indexes which are possible to use hashing
 * for
 *
 */
public class HashIndexCandidateList
{
    private Collection<HashIndexCandidate> hashCandidatesList =
        new TreeSet<HashIndexCandidate>(new Comparator<HashIndexCandidate>()
        {
            @Override
            public int compare(HashIndexCandidate x, HashIndexCandidate y)
            {
                // For the same declaring class (compared by reference), higher priority comes
                // first, then lower slot; e.g. HighPriorityHashable (5) at slot 4 precedes
                // Hashable (1) at slot 2.
                if (x.declaringType == y.declaringType)
                {
                    // "-" is needed for descending on priority than on slot index
                    int cmp = -(x.priority.getValue() - y.priority.getValue()); 
                    if (cmp == 0)
                    {
                        return x.slotIndex - y.slotIndex;
                    }
                    
                    return cmp;
                }
                else
                {
                    // Different declaring classes are ordered by slot alone, so two candidates of
                    // different types that share a slot compare equal and the later one is not
                    // added.
                    return x.slotIndex - y.slotIndex;
                }
            }
        });

    /**
     * Add declared type and priority to the list of hashed candidates
     */
    public void add(Class declaringType, HashIndexPriority priority, int slotIndex)
    {
        // NotHashable entries never enter the list.
        if (priority != HashIndexPriority.NotHashable)
        {
            hashCandidatesList.add(new HashIndexCandidate(declaringType, priority, slotIndex));
        }
    }

    /**
     * Gets hashed indexes sorted by priority in list
     */
    public int[] getHashedIndexes(int countToTake)
    {
        int[] hashIndexes = new int[countToTake];

        Iterator<HashIndexCandidate> it = hashCandidatesList.iterator();

        for (int i = 0; i < countToTake; i++)
        {
            // Missing candidates are padded with -1; e.g. two candidates and countToTake 3 give
            // {first, second, -1}.
            hashIndexes[i] = (it.hasNext()) ? it.next().slotIndex : -1;
        }

        return hashIndexes;
    }

    private static class HashIndexCandidate
    {
        private final HashIndexPriority priority;
        private final int slotIndex;
        private final Class declaringType;

        public HashIndexCandidate(Class declaringType, HashIndexPriority priority, int slotIndex)
        {
            this.slotIndex = slotIndex;
            this.priority = priority;
            this.declaringType = declaringType;
        }
    }
}
