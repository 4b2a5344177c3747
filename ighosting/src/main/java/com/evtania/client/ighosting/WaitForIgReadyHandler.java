/*
 * Counts keys for the invoke-once operation that the builder registers under the IG-ready name:
 * each accumulator starts at 0, map adds 1 per key, and reduce adds partial counts, so partitions
 * counting 3 and 2 give 5. Results travel as 4 big-endian bytes, ByteBuffer's default order.
 */
package com.evtania.client.ighosting;

import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.OperationContext;

import java.nio.ByteBuffer;

class WaitForIgReadyHandler implements CacheEntryReduceHandler<String, String, Integer, Integer> {
    @Override
    public Integer accumulatorFactory() {
        return 0;
    }

    @Override
    public Integer map(String key, Integer accumulator, OperationContext<String, String, Integer> ctx) {
        return accumulator + 1;
    }

    @Override
    public Integer reduce(Integer accum1, Integer accum2) {
        return accum1 + accum2;
    }

    @Override
    public Integer deserializeResult(byte[] value) {
        return ByteBuffer.wrap(value).getInt();
    }

    @Override
    public byte[] serializeResult(Integer value) {
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES);
        buf.putInt(value);
        return buf.array();
    }
}
