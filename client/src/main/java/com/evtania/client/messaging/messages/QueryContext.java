package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.ByteQuery;
import com.evtania.client.caching.query.CacheObjectAttributeException;
import com.evtania.client.caching.query.ClassStructureParsingException;
import com.evtania.client.caching.query.Filter;
import com.evtania.client.caching.query.FilterFactory;
import com.evtania.client.util.ArrayUtil;

/**
 * This class manages all of the query information for each
 * {@link ByteQuery}
 */
public class QueryContext<T> {

    /**
     * Slots 0 and 1 are reserved for the query and hash expressions. Values added with
     * addTypeValue start at slot 2.
     */
    public static final int QUERY_EXPRESSION_SLOT = 0;
    public static final int HASH_EXPRESSION_SLOT = 1;
    public static final int FIRST_AVALIABLE_SLOT = 2;

    private TypedIndexCollection _collection =
            new TypedIndexCollection();

    private int _nextAvaliableSlot;
    private IndexPropertyManager _ipm;
    private int _appId;
    private int[] _hashedProperties;

    public enum OP_CODE {

        Compare(1),
        Not(2),
        And(3),
        Or(4),
        Equals(5),
        HasAnyTag(6),
        HasAllTags(7),
        HasTags(8),
        StringContains(9);

        /**
         * The constructor argument is cast to byte, so any code must fit in a byte.
         */
        private byte _value;

        private OP_CODE(int value) {
            _value = (byte) value;
        }

        public byte getValue() {
            return _value;
        }
    }

    public enum COMPARISON_OP {

        Equal(0),
        NotEqual(1),
        LessThan(2),
        LessOrEqual(3),
        GreaterOrEqual(4),
        GreaterThan(5),
        CaseSensitive(6),
        CaseInsensitive(7);

        private byte _value;

        private COMPARISON_OP(int value) {
            _value = (byte) value;
        }

        public byte getValue() {
            return _value;
        }
    }

    public enum COMPARANDS {

        PropertySpecWithQuerySpec(0),
        PropertySpecWithPropertySpec(1),
        QuerySpecWithPropertySpec(2);

        private byte _value;

        private COMPARANDS(int value) {
            _value = (byte) value;
        }

        public byte getValue() {
            return _value;
        }
    }

    /**
     * Throws CacheObjectAttributeException if the class structure cannot be parsed or the class
     * has no index values.
     */
    public QueryContext(Class<T> clazz, int appId) throws CacheObjectAttributeException {
        _collection.setContainsQuery(true);
        _collection.setQuerySlot(QUERY_EXPRESSION_SLOT);
        _collection.setHashQuerySlot(HASH_EXPRESSION_SLOT);
        _nextAvaliableSlot = FIRST_AVALIABLE_SLOT;
        this._appId = appId;
        try {
            _ipm = IndexPropertyManager.getInstance(clazz);
            _hashedProperties = _ipm.getHashedProperties(Constants.NUM_HASHED_PROPERTIES);
        } catch (ClassStructureParsingException cspe) {
            throw new CacheObjectAttributeException("Error occurred while " +
                    "generating a query", cspe);
        }

        if (!_ipm.isAnnotated()) {
            throw new CacheObjectAttributeException("The class and its " +
                    "superclasses do not contain index values.");
        }

    }

    /**
     * Add a query index value to the current known list.
     * @param value The index value to add.
     * @return The 'slot number' of the index value.
     */
    public int addTypeValue(TypedIndexValue value) {
        // Slots are handed out in increasing order and never reused. The first call returns 2, the
        // next 3.
        _collection.add(_nextAvaliableSlot, value);
        _nextAvaliableSlot++;
        return (_nextAvaliableSlot - 1);
    }

    /**
     * Get the value type of a property.
     * @param name The name of the property to get the type of.
     * @return The value type.
     */
    public ValueType getValueType(String name) {
        return _ipm.getValueType(name);
    }

    public int getSlotNumber(String name) {
        return _ipm.getSlotNumber(name);
    }
    
    /**
     * Gets the hash slot mapped to a property slot
     *
     * @param slotNumber The slot number
     * @return the index value
     */
    public int getHashSlot(int slotNumber) {
        // Returns whatever ArrayUtil.search gives for slotNumber within the hashed property slots.
        return ArrayUtil.search(_hashedProperties, slotNumber);
    }

    /**
     * Generates a query with the given filter.
     * @param f The filter constraints.
     * @return The query collection.
     * @throws CacheObjectAttributeException if the filter is not valid.
     */
    public TypedIndexCollection generateQuery(Filter f) throws CacheObjectAttributeException {
        // Defaults to check class filter.
       
        Filter filter;
        // A class check is always part of the query. A null filter means the class check alone;
        // otherwise the class check is ANDed with the filter.
        if(f == null )
            filter = new CheckClassFilter();
        else
            filter = FilterFactory.and(new CheckClassFilter(),f);
        
        ByteQuery query = filter.setupFilter(this);
        // Each call overwrites slots 0 and 1. Slot 1 always gets a value, an empty array when
        // there is no hash expression.
        _collection.add(QUERY_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, query.fullQuery));
        if(!query.hashExpression.isEmpty()) {
            _collection.setContainsHashQuery(true);
            _collection.add(HASH_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, query.hashExpression.getBytes()));
        } else {
            _collection.add(HASH_EXPRESSION_SLOT, new TypedIndexValue(ValueType.BYTEARRAY, new byte[0]));
        }
        return _collection;
    }

    public TypeSignature getTypeSignature() {
        return _ipm.getTypeSignature();
    }

    public int getTypeSignatureSlot() {
        return _ipm.getTypeSignatureSlot();
    }

    public static void verifyIndexStructure(Object o)
            throws CacheObjectAttributeException {

        try {
            // Any exception is wrapped, including the NullPointerException raised for a null o,
            // whose message then shows "null".
            IndexPropertyManager.getInstance(o.getClass());
        } catch (Exception e) {
            throw new CacheObjectAttributeException("Attempt to persist object with incorrect index structure "+o, e);
        }

    }

    public int getAppId() {
        return _appId;
    }
}
