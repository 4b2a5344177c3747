package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.IndexPropertyManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes a cache object property that can be used in query expressions.
 */
class PropertyDescriptor
{
	/**
	 * Set from the method name or the given string, and never changed afterwards.
	 */
	private final String propertyName;

	/**
	 * Constructor given property as a string.
	 *
	 * @param propertyName The name of the property.
	 */
	public PropertyDescriptor(String propertyName)
	{
		this.propertyName = propertyName;
	}

	/**
	 * Constructor given property as a method.
	 *
	 * @param m The method whose property is being described. The method
	 *          must carry an index annotation.
	 * @throws ClassStructureParsingException if the method is not annotated
	 */
	public PropertyDescriptor(Method m) throws ClassStructureParsingException
	{
		// Only a method that carries an index annotation can describe a queryable property.
		if(IndexPropertyManager.getIndexValue(m) == null)
			throw new ClassStructureParsingException("Method is not annotated", m);

		// The method name is taken as it stands, so a getter keeps its full name.
		this.propertyName = m.getName();
	}

	/**
	 * Builds one descriptor per indexed property of the class. Equality is not overridden, so two
	 * descriptors with the same name are still distinct set elements.
	 */
	public static Set<PropertyDescriptor> getPropertyDescriptors(Class clazz) throws ClassStructureParsingException
	{
		Set<PropertyDescriptor> propertyDescriptorSet = new HashSet<PropertyDescriptor>();
		for (String iPropertyName : IndexPropertyManager.getInstance(clazz).getIndexedProperties())
		{
			propertyDescriptorSet.add(new PropertyDescriptor(iPropertyName));
		}
		return propertyDescriptorSet;
	}

	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public String toString()
	{
		return propertyName;
	}
}
