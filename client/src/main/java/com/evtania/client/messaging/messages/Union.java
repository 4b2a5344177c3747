/*
 * A Struct that reports itself as a union.
 */
package com.evtania.client.messaging.messages;

public class Union extends Struct
{
    @Override
    public boolean isUnion()
    {
        return true;
    }   
}
