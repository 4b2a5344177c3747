/*
 * Converts one Java value into the byte form its ValueType calls for. It then checks the length
 * with the type's checkSize and keeps the original object for toString. A null value becomes an
 * empty array marked as null. A value of the wrong Java type, or one whose byte length fails the
 * check, is rejected with IllegalArgumentException.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.util.BitConverter;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class TypedIndexValue
{
    ValueType _type;
    Object _value;
    byte[] _byteValue;
    boolean _isNull = false;
    
    public TypedIndexValue(ValueType requiredValueType, Object o)
    {
        this._type = requiredValueType;
        this._value = o;
        
        // A null value becomes an empty byte array, is marked null and skips the size check.
        if (this._value == null)
        {
            this._byteValue = new byte[0];
            this._isNull = true;
        }
        else
        {
            try
            {
                // Each case casts o to the type it expects. A mismatch raises ClassCastException,
                // which the catch below turns into IllegalArgumentException.
                switch (requiredValueType)
                {
                    case BOOLEAN:
                        _byteValue = BitConverter.getBytes(((Boolean) o).booleanValue());
                        break;
                    case STRING:
                        _byteValue = BitConverter.getBytes((String) o);
                        break;
                    case BYTE:
                        // Any Number is accepted and narrowed: the Integer 300 keeps its low 8
                        // bits and gives 44.
                        _byteValue = new byte[] { ((Number) o).byteValue() };
                        break;
                    case INT32:
                        // Narrowing truncates, so the Double 3.9 stored as INT32 gives 3.
                        _byteValue = BitConverter.getBytes(((Number) o).intValue());
                        break;
                    case INT64:
                        _byteValue = BitConverter.getBytes(((Number) o).longValue());
                        break;
                    case DOUBLE:
                        _byteValue = BitConverter.getBytes(((Number) o).doubleValue());
                        break;
                    case CHAR:
                        // Stores the character's code: '7' gives 55, 'a' gives 97.
                        _byteValue = BitConverter.getBytesChar(((Character) o).charValue());
                        break;
                    case TYPESIGNATURE:
                        // Computing the bytes locks the TypeSignature against further add calls.
                        _byteValue = ((TypeSignature) o).toByteArray();
                        break;
                    case BYTEARRAY:
                        if (o instanceof byte[])
                        {
                            // The caller's array is stored by reference, so later changes to it
                            // show in getByteValue.
                            _byteValue = (byte[]) o;
                        }
                        else
                        {
                            try
                            {
                                // Any other object is written by BitConverter.serializeObject, and
                                // IOException is reported as IllegalArgumentException.
                                _byteValue = BitConverter.serializeObject(o);
                            }
                            catch (IOException exception)
                            {
                                throw new IllegalArgumentException("Couldn't serialize object", exception);
                            }
                        }
                        break;
                    case GUID:
                        _byteValue = BitConverter.getBytes((UUID) o);
                        break;
                    case DATETIME:
                        _byteValue = BitConverter.getBytes((Date) o);
                        break;
                    case SPARSEBITMAP:
                        if (o instanceof TagHolder)
                        {
                            // A TagHolder contributes the bitmap it holds right now.
                            _byteValue = ((TagHolder) o).getTags().getBytes();
                        }
                        else if (o instanceof SparseBitmap)
                        {
                            _byteValue = ((SparseBitmap) o).getBytes();
                        }
                        break;
                }
            }
            catch (ClassCastException e)
            {
                throw new IllegalArgumentException("Cannot cast object", e);
            }
            
            // The check uses the encoded length, and a failure reports the same message as a
            // failed cast.
            if (!_type.checkSize(_byteValue.length))
            {
                throw new IllegalArgumentException("Cannot cast object");
            }
        }
    }
    
    @Override
    public String toString()
    {
        // Shows the original object rather than its bytes.
        return "ValueType=" + this._type + "; Value=" + this._value;
    }
    
    public byte[] getByteValue()
    {
        // Returns the internal array without copying it.
        return this._byteValue;
    }

    public ValueType getType()
    {
        return this._type;
    }

    public boolean isNull()
    {
        return this._isNull;
    }
}
