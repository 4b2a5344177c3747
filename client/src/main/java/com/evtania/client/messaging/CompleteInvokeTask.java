package com.evtania.client.messaging;

import com.google.common.net.InetAddresses;
import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.messaging.messages.CompleteInvokeReply;
import com.evtania.client.messaging.messages.CompleteInvokeRequest;
import com.evtania.client.messaging.messages.PutObjectReply;
import com.evtania.client.messaging.messages.PutObjectRequestBuilder;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Completes an invocation: writes any exceptions and results to the store
 * and sends the complete invoke request.
 */
public class CompleteInvokeTask implements Runnable {

    /**
     * Every step of run() runs on the calling thread. A failed exception write or a failed
     * completion send is rethrown as an unchecked RuntimeException.
     */
    private final Logger _logger = LogManager.getLogger(CompleteInvokeTask.class.getName());
    final GridMessagingService _svc;
    final MethodInvocationParams<?, ?, ?, ?> _params;
    final InvokeContext _context;
    // we simply use the request to forward on the success/failure status
    final CompleteInvokeRequest _request;


    /**
     * Constructor for SMI 
     * @param svc
     * @param context
     */
    public CompleteInvokeTask(GridMessagingService svc, InvokeContext context) {
        _svc = svc;
        _context = context;
        // _params stays null here. writeResult only reaches _params when the result is non-null
        // and the context is not SMI.
        _params = null;
        _request = null;
    }

    /**
     * Constructor for standard invoke
     * @param svc
     * @param methodInvocationParams
     * @param context
     */
    public CompleteInvokeTask(GridMessagingService svc, MethodInvocationParams<?,?,?,?> methodInvocationParams, InvokeContext context) {
        _svc = svc;
        _params = methodInvocationParams;
        _context = context;
        _request = null;
    }
    
    
    /**
     * Constructor for SMI failures 
     * @param svc
     * @param context
     */
    public CompleteInvokeTask(GridMessagingService svc, InvokeContext context, CompleteInvokeRequest request) {
        _svc = svc;
        // _request is set only by this constructor, and run() sends it unchanged instead of
        // building a new request.
        _params = null;
        _context = context;
        _request = request;
    }
    
    
    /**
     * Writes the exception to the stores.
     * @throws MessagingException
     */
    private void writeException()
        throws MessagingException {
        
        // Write exception, if any
        String toWrite = _context.getExceptions();
        if ((toWrite != null) && (!toWrite.isEmpty())) {
            _logger.trace("Exception exists, writing to the store.");
            _logger.trace("Create exception object...");

            // Optimization: Use create operation, r/w if create result == ObjectExists

            byte[] exceptions = _context.getExceptions().getBytes(StandardCharsets.UTF_8);

            // The first attempt is create-only, so a key that does not exist yet is written in one
            // round trip. ObjectExists switches the loop to read-lock-append and then an update.
            boolean objectMustNotExist = true;
            LockToken lockToken = null;
            // The loop has no retry limit. It repeats until the put returns any status other than
            // ObjectExists.
            while (true) {
                PutObjectRequestBuilder builder = new PutObjectRequestBuilder(_context.getExceptionKey(),
                    exceptions).unlockOnUpdate(true).objectMustNotExist(objectMustNotExist);
                // The appended bytes update the object that the read below locked.
                if (lockToken != null) {
                    builder.withLockToken(lockToken).updateLockedObject(true);
                }
                PutObjectReply put = _svc.sendRequestSync(builder.build());
                if (put.getRequestStatus() == RequestStatus.ObjectExists) {
                    ReadObjectRequest readObjectRequest = new ReadObjectRequest(_context.getExceptionKey(),
                        null, null, true, false, false, ReadPolicyBuilder.defaultPolicy());
                    ReadObjectReply read = _svc.sendRequestSync(readObjectRequest);
                    // If the read does not lock the object, the put is retried with the same bytes
                    // and flag.
                    if (read.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                        byte[] oldExString = read.value();
                        // exceptions attribute contains latest/accumulated exceptions
                        byte[] appended = new byte[oldExString.length + exceptions.length];
                        ByteBuffer buffer = ByteBuffer.wrap(appended);
                        buffer.put(oldExString);
                        buffer.put(exceptions);
                        exceptions = buffer.array();
                        objectMustNotExist = false;
                        lockToken = read.getLockToken();
                    }
                    continue;
                }
                break;
            }
        }
    }
    
    
    /**
     * Writes the result to the data store for remote merge operations. All other
     * operation types are returned in the CompleteInvoke request.
     * @throws MessagingException
     */
    private void writeResult()
        throws MessagingException {
        
        LockToken lockToken = null;
        // writeResult dereferences _context on the next lines whatever this logs.
        _logger.trace("_invokeContext == null? " + (_context == null));
        
        // Write result for remote merge.
        Object result = _context.getResult();
        // A null result writes nothing. SMI results are not stored but sent inside the
        // CompleteInvokeRequest built in run().
        if (result == null) {
            _logger.trace("Null result...");
            return;
            
        } else if (_context.isSMI()) {
            _logger.trace("Result exists... writing to end of complete invoke...");     
            return;
            
        } else {  
            // Write result.
            _logger.trace("Result exists... writing to store.");
            byte[] bArrResult = serializeResult();
            // Remote merge: need to check if result obj currently exists and lock.
            boolean objectMustNotExist = true;
            // The first put is create-only. On ObjectExists the stored result is read and locked,
            // merged with this result, and the loop retries as an update of the locked object.
            while (true) {
                // Write: if object does not exists
                PutObjectRequestBuilder builder = new PutObjectRequestBuilder(_context.getResultKey(), bArrResult).unlockOnUpdate(true).objectMustNotExist(objectMustNotExist);
                // Lock: if a lock was acquired in the previous create attempt.
                if (lockToken != null) {
                    builder.withLockToken(lockToken);
                    builder.updateLockedObject(true);
                    builder.objectMustExist(true);
                }
                try {
                    PutObjectReply put = _svc.sendRequestSync(builder.build());
                    if (put.getRequestStatus() == RequestStatus.ObjectExists) {
                        _logger.trace("Result object exists; reading and merging.");
                        // Object exists: read and lock
                        ReadObjectRequest readObjectRequest = new ReadObjectRequest(_context.getResultKey(), put.getLockToken(), VersionToken.emptyVersionToken(), true, false, false, ReadPolicyBuilder.defaultPolicy());
                        ReadObjectReply read = _svc.sendRequestSync(readObjectRequest);
                        if (read.getRequestStatus() == RequestStatus.ObjectRetrievedAndLocked) {
                            _logger.trace("Object read and locked...");
                            // Merge, retry to write new result
                            Object merged = _params.handleMerge(_context.getInvokeOp(), result, _params.deserializeResult(_context.getInvokeOp(), read.value()));
                            bArrResult = _params.serializeResult(_context.getInvokeOp(), merged);
                            objectMustNotExist = false;
                            lockToken = read.getLockToken();
                        } else {
                            // The put is retried with the same bytes and settings after an
                            // unexpected read status.
                            _logger.trace("Unexpected request status: read.getRequestStatus..." + read.getRequestStatus());
                            continue;
                        }
                    } else {
                        // Any put status other than ObjectExists ends the loop. That status is not
                        // checked further.
                        break;
                    }
                } catch (MessagingException me) {
                    _logger.error("Messaging exception thrown during complete invoke...");
                    _logger.error(me);
                    StringWriter writer = new StringWriter();
                    me.printStackTrace(new PrintWriter(writer));
                    _logger.error(writer.toString());
                    writer.flush();
                    try {
                        writer.close();
                    } catch (IOException ioe) {
                    }
                    // The result was not stored, so completion reports the merge as failed.
                    _context.setMergeFailed(me);
                    break;
                }
            }
        }  
    }

    
    /**
     * Serializes an operation-specific result object into the bytes for storage.
     * @return
     */
    private byte[] serializeResult() {
        Object result = _context.getResult();
        if (result != null) {
            return _params.serializeResult(_context.getInvokeOp(), result);
        }
        return null;
    }

    @Override
    public void run() {
        CompleteInvokeRequest request;

        try {
            writeException();
        } catch (MessagingException me) {
            throw new RuntimeException(me);
        }

        try {
            // Write result, unless merge failed
            if (!_context.mergeFailed) {
                writeResult();
            }
        } catch (MessagingException me) {
            throw new RuntimeException(me);
        }

        // Send success/fail message
        if (_request != null) {
            // SMI failed
            request = _request;
        } else if (_context.isSMIEvent()) {
            // The flag is true unless exactly one invocation succeeded.
            request = new CompleteInvokeRequest(_context.getNumSuccessful() != 1, _context.getSossInvokeParams(), _context.getEpoch(), _svc.isLocalHostPresent());
        } else if (_context.isSMI()) {
            request = new CompleteInvokeRequest(_context.getNumSuccessful() != 1, serializeResult(), _context.getSossInvokeParams(), _context.getEpoch(), _svc.isLocalHostPresent());
        } else {
            // For example, 10 keys with 7 successes give 3 failed.
            int numFailed = (int) (_context.getNumKeys() - _context.getNumSuccessful());
            int numSuccessful = _context.getNumSuccessful();
            // Failed merge requires an update of the num failed & num successful.
            if (_context.mergeFailed) {
                numFailed = 1;
                numSuccessful = 0;
            }
            request = new CompleteInvokeRequest(numSuccessful, numFailed, _context.getSossInvokeParams(), _context.getEpoch(), _svc.isLocalHostPresent());
        }

        try {
            CompleteInvokeReply reply;
            // SMI completions go to the host named by getHostId, turned from a 32-bit integer into
            // an IPv4 address. All others use the service's default routing.
            if (_context.isSMI() || _context.isSMIEvent()) {
                InetAddress hostAddress = InetAddresses.fromInteger(_context.getHostId());
                reply = _svc.sendRequestSync(request, hostAddress);
            } else {
                reply = _svc.sendRequestSync(request);
            }
            _logger.trace("Invoke complete. " + reply.getRequestStatus());
        } catch (MessagingException me) {
            throw new RuntimeException(me);
        }
    }

}
