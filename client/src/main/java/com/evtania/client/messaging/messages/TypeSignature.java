/*
 * Collects class names, method names and priority values as text, each part followed by '|'. The
 * first toByteArray turns that text into a SHA-256 digest and discards the text. From then on the
 * signature is locked, and add throws. A signature built from given bytes has no text, so it is
 * locked from the start.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.caching.query.HashIndexPriority;
import com.evtania.client.util.BitConverter;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class TypeSignature
{
    /**
     * Public, and used here only around storing the digest.
     */
    public final Object _lock = new Object();
    
    private byte[] _signatureBytes;
    private StringBuffer _signatureString;
    
    public TypeSignature(byte[] signatureBytes)
    {
        if (signatureBytes == null)
        {
            throw new IllegalArgumentException("signatureBytes");
        }
        
        // The given array is kept as it is and returned by toByteArray without hashing.
        _signatureBytes = signatureBytes;
        _signatureString = null;
    }
    
    public TypeSignature()
    {
        _signatureBytes = null;
        _signatureString = new StringBuffer();
    }
    
    public TypeSignature(TypeSignature copyFrom)
    {
        // The copy shares the same byte array reference and gets its own copy of the pending text.
        _signatureBytes = copyFrom._signatureBytes;
        _signatureString = new StringBuffer(copyFrom._signatureString);
    }
        
    public byte[] toByteArray()
    {
        MessageDigest md;
        try
        {
            // A digest instance is fetched on every call, even when the bytes are already cached.
            md = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new UnsupportedOperationException("Cannot initialize hashing algorithm");
        }
        
        if (_signatureBytes == null)
        {
            StringBuffer signatureString = _signatureString;

            synchronized (_lock)
            {
                // Hashes the text as encoded by BitConverter.getBytes, so the same sequence of add
                // calls always gives the same 32 bytes.
                _signatureBytes = md.digest(BitConverter.getBytes(signatureString.toString()));
            }

            // Setting the text to null is what locks later add calls.
            _signatureString = null;
        }

        return _signatureBytes;
    }
    
    void add(Class c, HashIndexPriority priority)
    {
        if (c == null)
        {
            throw new IllegalArgumentException("type");
        }
    
        if (_signatureString == null)
        {
            throw new RuntimeException("A TypeSignature has already been generated. This TypeSignature is now locked.");
        }
    
        // String.class with a priority whose getValue() is 1 appends "java.lang.String|1|".
        _signatureString.append(c.getName()).append('|');
        appendPriority(priority);
    }
    
    void add(Method method, HashIndexPriority priority)
    {
        if (method == null)
        {
            throw new IllegalArgumentException("type");
        }
        
        if (_signatureString == null)
        {
            throw new RuntimeException("A TypeSignature has already been generated. This TypeSignature is now locked.");
        }

        // Only the declaring class and method name are used, so overloads with one name give
        // identical text.
        _signatureString.append(method.getDeclaringClass().getName())
                        .append('|')
                        .append(method.getName())
                        .append('|');
        
        appendPriority(priority);
    }

    private void appendPriority(HashIndexPriority priority)
    {
        _signatureString.append(priority.getValue()).append('|');
    }
}
