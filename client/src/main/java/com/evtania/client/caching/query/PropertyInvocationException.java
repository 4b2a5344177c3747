/*
 * Unchecked exception built only from a cause; the text argument is not passed to the superclass.
 */
package com.evtania.client.caching.query;

public class PropertyInvocationException extends RuntimeException
{
	public PropertyInvocationException(String s, Throwable cause)
	{
		super(cause);
	}
}
