package com.evtania.client.messaging;

import com.evtania.client.EventRegistrationReason;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.util.DecodedInvokeParams;
import com.evtania.client.caching.util.InvokeParamObjectFactory;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a single method invocation (SMI) handler on a separate thread.
 */
public class SingleMethodInvokeTask implements Runnable {
    private final Logger _logger = LogManager.getLogger(SingleMethodInvokeTask.class.getName());

    private final ObjectKey _key;
    private final GridMessagingService _svc;
    private final MethodInvocationParams<?,?,?,?> _methodInvocationParams;
    private final int _keyVersion;
    private final InvokeContext _invokeContext;
    private final CompletableFuture<InvokeContext> _future;

    /**
     * Constructs a SingleMethodInvokeTask
     *
     * @param svc - Messaging service used to read the invoke parameters.
     * @param methodInvocationParams - Registered invocation handlers.
     * @param key - Key of the object to invoke on.
     * @param keyVersion - Version of the key.
     * @param context - Context of the invocation.
     * @param future - Future completed with the context when the invocation finishes.
     */
    public SingleMethodInvokeTask(GridMessagingService svc, MethodInvocationParams<?,?,?,?> methodInvocationParams, ObjectKey key, int keyVersion, InvokeContext context, CompletableFuture<InvokeContext> future) {
        _svc = svc;
        _methodInvocationParams = methodInvocationParams;
        _key = key;
        _keyVersion = keyVersion;
        _invokeContext = context;
        _future = future;
    }

    /**
     * Runs the SMI task.
     */
    @Override
    public void run() {
        _logger.trace("Starting SMI task.");

        Object ret = null;
        // Count as invoked for SMI
        _invokeContext.incrementNumInvoked();
        try {
            byte[] encodedBytes = _invokeContext.getParamValue(_svc);
            DecodedInvokeParams params = InvokeParamObjectFactory.decodeInvokeParams(encodedBytes);
            byte[] userParam = params.getUserParamObject();
            String invokeOp = params.getEncodedString();
            // With no named SingleObjectHandler for this operation, the generic SMI eval handler
            // runs. Otherwise the named handler runs and receives the operation name.
            if (_invokeContext.isSMI() && !_methodInvocationParams.hasNamedHandler(EventRegistrationReason.SingleObjectHandler,_invokeContext.getInvokeOp())) {
                ret = _methodInvocationParams.handleSmiEval(_key.getKeyBytes(), invokeOp, userParam);
                _invokeContext.incrementNumSuccessful();
            }
            else if (_invokeContext.isSMI() && _methodInvocationParams.hasNamedHandler(EventRegistrationReason.SingleObjectHandler, _invokeContext.getInvokeOp())) {
                ret = _methodInvocationParams.handleEval(_invokeContext.getInvokeOp(), _key.getKeyBytes(), invokeOp, userParam, null);
                _invokeContext.incrementNumSuccessful();
            }
            else {
                // The context is not an SMI, so no handler runs and the result is set to null.
                _logger.error("Unexpected eval request during SMI event handling");
            }
            // ret stays null when no handler ran.
            _invokeContext.setResult(ret);

            _future.complete(_invokeContext);
        } catch (Exception e) {
            _invokeContext.addException(e);
            _logger.error("Exception occurred during SMI", e);
            _future.complete(_invokeContext);
        }
   }
}
