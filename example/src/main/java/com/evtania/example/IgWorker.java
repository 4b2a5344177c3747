/*
 * main wraps an IgWorker in a worker whose MetadataChanged signal handler increments a static
 * counter, then blocks in waitForEvents. configure is the startup callback. It registers two
 * invoke-once handlers on the connection's async event handler, both under the id derived from the
 * grid's name. Square accumulates parameter squared starting from 0, and reduce sums the partial
 * results. The metadataChanges handler is a Square whose map returns the counter instead, so the
 * signal handler and that handler share the volatile field.
 */
package com.evtania.example;

import com.evtania.client.GridConnectException;
import com.evtania.client.GridConnection;
import com.evtania.client.caching.CacheEntryReduceHandler;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.caching.OperationContext;
import com.evtania.client.caching.util.AppNameFactory;
import com.evtania.client.ighosting.InvocationGridSignal;
import com.evtania.client.ighosting.InvocationGridStartup;
import com.evtania.client.ighosting.InvocationWorkerBuilder;
import com.evtania.client.messaging.MessagingException;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.Logger;

/**
 * The worker of an invocation grid: the grid starts it with SOSS_IG_ID and SOSS_SERVER_PORT set. Its startup
 * registers the invoke-once operation "square", which returns the square of the int parameter sent, and
 * "metadataChanges", which returns how often the grid signalled that the IG's metadata changed (the IG started or
 * deployed again while it runs).
 */
public class IgWorker implements InvocationGridStartup {
    /**
     * Written by the signal handler and read by the metadataChanges handler, which may run on
     * different threads. Volatile makes each write visible to the reader.
     */
    private static volatile int metadataChanges;

    public static void main(String[] args) throws GridConnectException {
        // build() is followed by waitForEvents(), so main returns only when that call returns.
        new InvocationWorkerBuilder(new IgWorker())
                .withInvocationGridSignalHandler(InvocationGridSignal.MetadataChanged, (signal, arg) -> {
                    metadataChanges++;
                    System.out.println("signal " + signal);
                })
                .build()
                .waitForEvents();
    }

    @Override
    public void configure(GridConnection gc, Logger l, byte[] startupData, String igName) {
        // The last argument turns the request's bytes into the Integer parameter by reading the
        // first four bytes big-endian. A parameter shorter than four bytes makes getInt throw.
        try {
            ((GridConnectionImpl) gc).acquireAsyncEventHandler().addInvokeOnceHandler("square",
                    AppNameFactory.gridNameToId(igName), new Square(), bytes -> ByteBuffer.wrap(bytes).getInt());
            ((GridConnectionImpl) gc).acquireAsyncEventHandler().addInvokeOnceHandler("metadataChanges",
                    AppNameFactory.gridNameToId(igName), new Square() {
                        // Ignores the accumulator and the parameter and returns the count of
                        // MetadataChanged signals seen so far.
                        @Override
                        public Integer map(String key, Integer accumulator, OperationContext<String, String, Integer> opCtx) {
                            return metadataChanges;
                        }
                    }, bytes -> ByteBuffer.wrap(bytes).getInt());
        } catch (GridConnectException | MessagingException e) {
            // configure declares no checked exceptions, so a registration failure is rethrown
            // unchecked with the cause attached.
            throw new IllegalStateException("Could not register the invoke-once handler.", e);
        }
        l.info("Invocation grid " + igName + " configured.");
    }

    /**
     * Reduce handler for one int parameter: the result is the sum of map results over the
     * accumulators, serialized as four big-endian bytes.
     */
    private static class Square implements CacheEntryReduceHandler<String, String, Integer, Integer> {
        @Override
        public Integer accumulatorFactory() {
            // 0 is the identity for the sum in reduce, so merging a fresh accumulator changes
            // nothing.
            return 0;
        }

        @Override
        public Integer map(String key, Integer accumulator, OperationContext<String, String, Integer> opCtx) {
            // For a parameter of 7 this gives 0 + 49 = 49. Parameters above 46340 in magnitude
            // overflow int and wrap silently. A null parameter throws on unboxing.
            return accumulator + opCtx.getParameterObject() * opCtx.getParameterObject();
        }

        @Override
        public Integer reduce(Integer accum1, Integer accum2) {
            // Merges partial accumulators by addition. With a single map call the result stays 49.
            return accum1 + accum2;
        }

        @Override
        public Integer deserializeResult(byte[] data) {
            return ByteBuffer.wrap(data).getInt();
        }

        @Override
        public byte[] serializeResult(Integer result) {
            // Integer.BYTES is 4, and the big-endian order matches deserializeResult and the
            // getInt calls in the callers.
            return ByteBuffer.allocate(Integer.BYTES).putInt(result).array();
        }
    }
}
