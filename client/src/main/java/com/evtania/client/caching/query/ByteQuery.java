/*
 * Pairs a filter's serialized bytecode with the hash expression derived from it, and builds the
 * six-byte instruction that comparison filters emit.
 */
package com.evtania.client.caching.query;

import com.evtania.client.messaging.messages.HashQueryExpression;
import com.evtania.client.messaging.messages.QueryContext;
import com.evtania.client.util.BitConverter;

/**
 * Represents query in byte-code form.  Class is used in processing of <see cref="Filter" /> 
 * expressions.
 *
 */
public class ByteQuery
{
    public final byte[] fullQuery;
    public final HashQueryExpression hashExpression;

    public ByteQuery(byte[] fullQuery, HashQueryExpression hashExpression)
    {
        this.fullQuery = fullQuery;
        this.hashExpression = hashExpression;
    }

    public ByteQuery (byte[] fullQuery)
    {
        this(fullQuery, new HashQueryExpression());
    }

    public static byte[] getBytecode (QueryContext.OP_CODE code,
                QueryContext.COMPARISON_OP op,
                QueryContext.COMPARANDS comparands, int firstSlotNumber, int secondSlotNumber)
    {
        byte opcode = code.getValue();
        // The low nibble holds the comparison operator and the high nibble the comparands kind; an
        // operator value above 15 would spill into the comparands bits.
        byte spec = (byte) (op.getValue() | (comparands.getValue() << 4));

        byte[] firstSlotBytes = BitConverter.getBytes(firstSlotNumber);
        byte[] secondSlotBytes = BitConverter.getBytes(secondSlotNumber);
        // Only the first two bytes of each slot number are kept, so the layout is opcode, spec,
        // two bytes of the first slot, then two bytes of the second slot, in the byte order
        // BitConverter.getBytes produces.
        return new byte[] {opcode, spec, firstSlotBytes[0], firstSlotBytes[1], 
            secondSlotBytes[0], secondSlotBytes[1]};
    }
}
