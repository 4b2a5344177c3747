/*
 * Lays out one index spec: a 16-bit index number, 16-bit flags, and a value held in a SossUnion
 * with byte and 64-bit array views.
 */
package com.evtania.client.messaging.messages;

class SossIndexSpec extends SossStruct {
    final Unsigned16 index = new Unsigned16();
    final Unsigned16 flags  = new Unsigned16();

    static public class SossIndexValue extends SossUnion{
        final Signed8[] s8_comp = array(new Signed8[Constants.SOSSLIB_DEF_VALUELEN]);
        final Signed64[] s64_comp = array(new Signed64[Constants.SOSSLIB_DEF_U64VALUELEN]);
    }

    SossIndexValue value = inner(new SossIndexValue());
}
