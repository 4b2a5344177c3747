/*
 * Checked exception whose message appends the class name to the caller's text, and for the method
 * form also the method's declaring class and method name.
 */
package com.evtania.client.caching.query;

import java.lang.reflect.Method;

/**
 * Exception thrown if Java object creation is not possible
 *
 */
public class ClassStructureParsingException extends Exception
{
    public ClassStructureParsingException(String msg, Method m)
    {
        super(msg + " Class=" + m.getDeclaringClass().getName() + "; " + "Method=" + m.getName());
    }

    public ClassStructureParsingException(String msg, Class c)
    {
        super(msg + " Class=" + c.getName());
    }
}
