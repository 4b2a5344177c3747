/*
 * Maps Java classes to the wire codes of indexed values. checkSize treats a size of 0 as variable
 * length, and several narrower classes share one code.
 */
package com.evtania.client.messaging.messages;

import java.util.Date;
import java.util.UUID;

/**
 * Types of indexed property values, with their wire codes and byte sizes (0: any size).
 */
public enum ValueType
{
    BOOLEAN(1, 1),
    STRING(2, 0),
    BYTE(3, 1),
    INT32(4, 4),
    INT64(5, 8),
    DOUBLE(6, 8),
    CHAR(7, 2),
    TYPESIGNATURE(8, 0),
    BYTEARRAY(9, 0),
    GUID(10, 16),
    DATETIME(11, 8),
    SPARSEBITMAP(12, 0);

    private final int _value;
    private final int _size;

    private ValueType(int value, int size)
    {
        _value = value;
        _size = size;
    }

    public int getValue()
    {
        return _value;
    }

    public boolean checkSize(int size)
    {
        // For example, INT32.checkSize(4) is true and INT32.checkSize(2) is false, while
        // STRING.checkSize accepts any size because its size is 0.
        return _size == 0 || size == _size;
    }

    /**
     * The type a property of the given class is indexed as, or null when it cannot be indexed.
     */
    public static ValueType getValueType(Class<?> c)
    {
        if (c == Boolean.class || c == boolean.class)
            return BOOLEAN;
        if (c == String.class)
            return STRING;
        if (c == Byte.class || c == byte.class)
            return BYTE;
        // short shares INT32 with int, and float later shares DOUBLE with double, so a code alone
        // does not tell which of these classes a value came from.
        if (c == Integer.class || c == int.class || c == Short.class || c == short.class)
            return INT32;
        if (c == Long.class || c == long.class)
            return INT64;
        if (c == Double.class || c == double.class || c == Float.class || c == float.class)
            return DOUBLE;
        if (c == Character.class || c == char.class)
            return CHAR;
        if (c == TypeSignature.class)
            return TYPESIGNATURE;
        if (c == byte[].class)
            return BYTEARRAY;
        if (c == UUID.class)
            return GUID;
        if (c == Date.class)
            return DATETIME;
        if (c == TagHolder.class || c == SparseBitmap.class)
            return SPARSEBITMAP;
        // Only exact class identity is compared, so subclasses of Date, arrays other than byte[],
        // and any other class all get null.
        return null;
    }
}
