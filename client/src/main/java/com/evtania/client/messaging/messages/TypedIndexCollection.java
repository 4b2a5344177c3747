/*
 * Holds index values keyed by slot number, along with the query slot, the hash query slot, their
 * two flags and a hash index array. Callers set all of these through the setters. getList returns
 * the values in slot order and requires the slots to be exactly 0 to size-1.
 */
package com.evtania.client.messaging.messages;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypedIndexCollection
{
    /**
     * add replaces any value already in the same slot.
     */
    Map<Integer, TypedIndexValue> values;
    private int querySlot;
    private int hashQuerySlot;
    private boolean containsQuery = false;
    private boolean containsHashQuery = false;
    /**
     * Null until set. The getter returns the stored array itself.
     */
    private int[] hashIndexes;
   
    public TypedIndexCollection()
    {
        this.values = new HashMap<Integer, TypedIndexValue>();
    }
    
    public void add(int slotNumber, TypedIndexValue v)
    {
        this.values.put(slotNumber, v);
    }
    
    List<TypedIndexValue> getList()
    {
        LinkedList<TypedIndexValue> valueList = new LinkedList<TypedIndexValue>();
        // Walks slots 0 through size-1. With slots {0, 1, 3}, size is 3, get(2) is null and the
        // method throws, so slots must start at 0 with no gaps.
        for (int i = 0; i < this.values.size(); i++)
        {
            TypedIndexValue value = this.values.get(i);
            if (value == null)
            {
                throw new RuntimeException("Not a cotinious property list");
            }
            valueList.add(value);
        }
        return valueList;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Follows HashMap iteration order, which need not be slot order.
        for (Map.Entry<Integer, TypedIndexValue> e : this.values.entrySet())
        {
            buf.append("{N=" + e.getKey() + "; " + e.getValue().toString() + "}\n");
        }
        return buf.toString();        
    }

    public int getQuerySlot()
    {
        return querySlot;
    }

    public void setQuerySlot(int querySlot)
    {
        this.querySlot = querySlot;
    }

    public int getHashQuerySlot()
    {
        return hashQuerySlot;
    }

    public void setHashQuerySlot(int hashQuerySlot)
    {
        this.hashQuerySlot = hashQuerySlot;
    }

    public boolean containsHashQuery()
    {
        return containsHashQuery;
    }

    public void setContainsHashQuery(boolean containsHashQuery)
    {
        this.containsHashQuery = containsHashQuery;
    }

    public boolean containsQuery()
    {
        return containsQuery;
    }

    public void setContainsQuery(boolean containsQuery)
    {
        this.containsQuery = containsQuery;
    }

    public int[] getHashIndexes()
    {
        return hashIndexes;
    }

    public void setHashIndexes(int[] hashIndexes)
    {
        this.hashIndexes = hashIndexes;
    }
}
