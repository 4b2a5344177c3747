/*
 * Overriding isUnion makes javolution overlay the members, so size() is that of the largest
 * member.
 */
package com.evtania.client.messaging.messages;

/**
 * A SossStruct whose members all start at its first byte.
 */
public class SossUnion extends SossStruct
{
    @Override
    public boolean isUnion()
    {
        return true;
    }
}
