/*
 * Keeps an invocation grid process alive until it is told to stop: construction prepares, but does
 * not start, a daemon thread that sleeps in 10-second steps and logs a trace heartbeat, and
 * waitForEvents starts it and blocks on a one-count latch. shutdown, called by the signal
 * multiplexer on a stop event, or an interrupt seen by the thread releases the latch, after which
 * waitForEvents ends the JVM with System.exit. waitForEvents can be called only once, since a
 * Thread cannot be started twice.
 */
package com.evtania.client.ighosting;

import com.evtania.client.GridConnection;
import com.evtania.client.caching.GridConnectionImpl;
import com.evtania.client.messaging.InvocationGridMetadata;

import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvocationWorker {

    private final long _igId;
    private final Logger _logger = LogManager.getLogger(InvocationWorker.class.getName());
    private final GridConnectionImpl _connection;
    private final InvocationGridStartup _startup;
    private final InvocationGridMetadata _metadata;

    private Thread _worker;
    private boolean _running;
    private CountDownLatch _latch;

    /**
     * The connection must be a GridConnectionImpl; any other GridConnection fails here with
     * ClassCastException.
     */
    InvocationWorker(InvocationGridMetadata metadata, long igId, GridConnection connection) {
        _running = true;
        _latch = new CountDownLatch(1);
        _metadata = metadata;
        _igId = igId;
        _connection = (GridConnectionImpl) connection;
        _startup = null;
        init();
    }

    InvocationWorker(InvocationGridMetadata metadata, long igId, GridConnection connection, InvocationGridStartup startup) {
        _running = true;
        _latch = new CountDownLatch(1);
        _metadata = metadata;
        _igId = igId;
        _connection = (GridConnectionImpl) connection;
        _startup = startup;
        init();
    }


    void init()
    {
        _worker = new Thread(new WorkerRunnable(_logger, _igId, _latch));
    }

    /**
     * The interrupt makes the worker thread count down the latch that waitForEvents is blocked on.
     * The latch is also counted down here, since interrupting a thread not yet started does nothing.
     */
    void shutdown()
    {
        _running = false;
        _worker.interrupt();
        _latch.countDown();
    }

    public void waitForEvents()
    {
        _running = true;
        // Must come before start, after which setDaemon throws IllegalThreadStateException; as a
        // daemon the loop never keeps the JVM running on its own.
        _worker.setDaemon(true);
        _worker.start();
        try {
            // Exits with status 0 on a normal release, or 100 if this waiting thread is itself
            // interrupted.
            _latch.await();
            System.exit(0);
        } catch (InterruptedException e) {
            _logger.error(e.getMessage());
            System.exit(100);
        }
    }

    public GridConnection getGridConnection()
    {
        return _connection;
    }

    public long getIgId()
    {
        return _igId;
    }

    private static class WorkerRunnable implements Runnable {
        private final Logger _logger;
        private final long _igId;
        private final CountDownLatch _latch;

        public WorkerRunnable(final Logger logger, final long igId, CountDownLatch latch)
        {
            _logger = logger;
            _igId = igId;
            _latch = latch;
        }

        @Override
        public void run() {
            long startTime  = System.currentTimeMillis();
            // Heartbeat counter: it equals the sleep count until 60, so the first trace comes
            // after 600 s; it then restarts at 2, so later ones come every 59 sleeps, 590 s.
            int mod = 1;
            while (true)
            {
                try
                {
                    Thread.sleep(10000);
                    if (mod % 60 == 0)
                    {
                        _logger.trace("Heartbeat. IG id =" + _igId + "(uptime " + (System.currentTimeMillis() - startTime) + ")");
                        mod = 1;
                    }

                    mod++;
                }
                catch (InterruptedException ie)
                {
                    // Catching the interrupt clears the thread's interrupt flag and the loop keeps
                    // going; the thread ends only with the process exit that the latch release
                    // triggers.
                    _logger.info("Shutting down IG (interrupt): " + _igId + "Uptime: " + (System.currentTimeMillis() - startTime));
                    _latch.countDown();
                }
                catch (Exception e)
                {
                    _logger.error(e.getMessage());
                    _logger.info("Shutting down IG: " + _igId + "Uptime: " + (System.currentTimeMillis() - startTime));
                    _latch.countDown();
                }
            }
        }
    }
}
