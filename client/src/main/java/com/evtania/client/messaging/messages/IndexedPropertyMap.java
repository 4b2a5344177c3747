/*
 * Maps each key, a getter's name or a Class, to a record that holds its slot number, drawing slots
 * in order from one counter. Name lookups accept either the getter name or the bean-style property
 * name. A method that replaces a same-named one keeps the older slots as hidden indexes, so one
 * value can fill several slots.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.ClassStructureParsingException;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

class IndexedPropertyMap
{
    Map<Object,IndexedProperty>_map = new HashMap<Object, IndexedProperty>(8);
    /**
     * Next free slot; class entries and method entries share it, and it only increases.
     */
    public int index = 0;

    public int getSize()
    {
        return _map.size();
    }

    Set<Object> getKeys()
    {
        return _map.keySet();
    }

    /**
     * Returns the new slot. A name already present is replaced, and the old slots carry over as
     * hidden indexes: A.getX at 1 then B.getX at 4 gives [1], and a later C.getX at 7 gives [1,
     * 4].
     */
    public int add(Method property, ValueType type) throws ClassStructureParsingException 
    {
    	IndexedProperty ip = new IndexedProperty(property, index, type);
    	IndexedProperty existingIp = getIndexedProperty(property.getName());
    	if (existingIp != null) {
    		// A match found only through the alias lookup, such as x against getX, means two
    		// differently named methods claim one property, and that is rejected.
    		if (!existingIp.getMethod().getName().equals(property.getName())) { 
    			throw new ClassStructureParsingException("Both " + existingIp.getMethod() + " and " 
    	                + property + " can't present in the class hierarchy", property.getDeclaringClass());
    		}
    		else {
            	ip.setHiddenIndexes(existingIp.getIndexAndHiddenIndexes());
        	}
    	}
    	_map.put(property.getName(), ip);
        return index++;
    }
    
    public int add(Class type)
    {
    	IndexedProperty ipi = new IndexedProperty(type, index);
    	_map.put(type, ipi);
        return index++;
    }
    
    /**
     * The class must first be added with add(Class); a second call for the same class throws.
     */
    public void addTypeSignature(Class type, TypedIndexValue signature) {
    	IndexedProperty ipi = _map.get(type);
    	ipi.setTypeSignature(signature);
    }

    /**
     * Returns -2 for unknown names, distinct from the -1 that the Class overload returns for
     * unknown classes.
     */
    int indexOf(String propertyName)
    {
    	IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null) 
        	return ipi._index;
        else 
        	return -2;
    }
    
    List<Integer> hiddenIndexes(String propertyName) {
    	IndexedProperty ipi = getIndexedProperty(propertyName);
    	if (ipi != null)
    		return ipi._hiddenIndexes;
    	else
    		return null;
    }

    int indexOf(Class type)
    {
    	IndexedProperty ipi = _map.get(type);
        if (ipi != null)
        	return ipi._index;
        else
        	return -1;
    }

    ValueType getReturnType(String propertyName)
    {
    	IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null) 
        	return ipi.getValueType();
        else 
        	return null;
    }

    Method getMethod(String propertyName)
    {
    	IndexedProperty ipi = getIndexedProperty(propertyName);
        if (ipi != null) 
        	return ipi.getMethod();
        else 
        	return null;
    }

    TypedIndexValue getTypeSignature(Class type)
    {
    	IndexedProperty ipi = _map.get(type);
        if (ipi != null)
        	return ipi.getTypeSignature();
        else
        	return null;
    }
       
    /**
     * Tries the name as given, then as a getter, then with a get prefix removed. "price" finds
     * price or getPrice; "getPrice" finds getPrice, getGetPrice or price. An empty name that is
     * not stored as-is throws at charAt(0).
     */
    public IndexedProperty getIndexedProperty(String propertyName) {
    	IndexedProperty ip = _map.get(propertyName);
        if (ip == null) ip = _map.get("get" + Character.toUpperCase(propertyName.charAt(0)) + (propertyName.length() > 1 ? propertyName.substring(1) : ""));
        if (ip == null && propertyName.startsWith("get") && propertyName.length() > 3) ip =  _map.get(Character.toLowerCase(propertyName.charAt(3)) + (propertyName.length() > 4 ? propertyName.substring(4) : ""));
        return ip;
    }

	/**
	 * Describes either a getter, with its method and value type, or a class with its type
	 * signature; both kinds carry a slot.
	 */
	private class IndexedProperty {
		Method _propInfo = null;
		ValueType _valueType;
		Class _type = null;
		int _index;
		List<Integer> _hiddenIndexes;
		boolean _isHashed;
		private TypedIndexValue _typeSignature = null;
		
		public IndexedProperty(Method propInfo, int index, ValueType valueType) {
			_propInfo = propInfo;
			_valueType = valueType;
			_index = index;
		}
		
		public IndexedProperty(Class type, int index) {
			_type = type;
			_index = index;
		}
		
		public ValueType getValueType() {
			return _valueType;
		}
		
		public Method getMethod() {
			return _propInfo;
		}
		
		public TypedIndexValue getTypeSignature() {
			return _typeSignature;
		}
		
		public void setTypeSignature(TypedIndexValue value) {
			// A type's signature may only be set once
			if (_typeSignature == null) 
				_typeSignature = value;
			else
				throw new IllegalArgumentException("Attempted to replace TypeSignature for existing Type");
		}
		
		/**
		 * Appends this entry's own slot to its list and returns that same list object, which the
		 * replacing entry then takes over.
		 */
		List<Integer> getIndexAndHiddenIndexes() {
			// the current index is included in the list
			if (_hiddenIndexes == null)
				_hiddenIndexes = new Vector<Integer>();
	    	_hiddenIndexes.add(_index);
	    	return _hiddenIndexes;
		}
		
	    void setHiddenIndexes(List<Integer> hiddenIndexes) {
	    	_hiddenIndexes = hiddenIndexes;
	    }
		
	}
}
