package com.evtania.client.messaging.messages;

import java.util.HashMap;

/** Helper for enums that have a value.
 * 
 * <p>Hidden constructor and cache ensures only a single helper per enum class,
 *    which avoids hidden memory leakage.</p>
 */
public class EnumWithValueHelper<V, E extends Enum<E> & HasValue<V>> {
    /**
     * Constants are kept in declaration order, so universe[i].ordinal() == i.
     */
    private E[] universe;
    private HashMap<V,E> valueToEnumMap;
    /**
     * Created on the first getHelper call, and read and written only inside the synchronized
     * getHelper, which holds the class lock.
     */
    private static HashMap <Class<?>, EnumWithValueHelper<?,?>> cachedInstances = null;

    /** Construct an EnumWithValueHelper, hidden so that only allowed usage
     *  is from the factory method that returns a cached instance from an enum class.
     */
    private EnumWithValueHelper(Class<E> elementType) {
        universe = elementType.getEnumConstants ();
        valueToEnumMap = new HashMap<V,E>(universe.length);
        for (E e : universe) {
            // If two constants report equal values, the later one overwrites the earlier, and
            // valueToEnum never returns the earlier one.
            valueToEnumMap.put(e.value(), e);
        }
    }

    /** Returns enum with given value, or null if not found. */
    public E valueToEnum(V value) {
        // Returns null for an unknown value. A null value is looked up like any other key, since
        // HashMap permits null keys.
        return valueToEnumMap.get(value);
    }

    /** Returns enum with the given enum-class ordinal. */
    public E ordinalToEnum(int ordinal) {
        // Throws ArrayIndexOutOfBoundsException for a negative ordinal or one >= the number of
        // constants.
        return universe[ordinal];
    }


    /** Gets the cached helper for an enum class. Management of the cache
     *  ensures that no more than once instance of the helper is allocated
     *  for each enum class, which avoids a hidden memory leak.
     */
    public synchronized static <V, E extends Enum<E> & HasValue<V>>
            EnumWithValueHelper<V,E> getHelper(Class<E> clazz) {
        // Check-then-create runs under the class lock, so concurrent callers get the same
        // instance.
        if (cachedInstances == null)
            cachedInstances = new HashMap <Class<?>, EnumWithValueHelper<?,?>>(5);
        EnumWithValueHelper<?,?> helper = cachedInstances.get(clazz);
        if (helper == null) {
            helper = new EnumWithValueHelper<>(clazz);
            cachedInstances.put(clazz, helper);
        }
        // The unchecked cast holds because each entry was built from the very class used as its
        // key.
        return (EnumWithValueHelper<V,E>)helper;
    }
}
