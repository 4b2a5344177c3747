/*
 * Does the work for one key of an invocation, or for no key in invoke-once mode, as a task a merge
 * tree runs. runTask decodes the request's parameters and dispatches to the matching evaluation
 * handler, and merge folds two partial results together. Both record their outcomes on the shared
 * InvokeContext, counting invocations, successes and failures.
 */
package com.evtania.client.messaging;

import com.evtania.client.EventRegistrationReason;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.util.DecodedInvokeParams;
import com.evtania.client.caching.util.InvokeParamObjectFactory;
import com.evtania.client.caching.util.MergeTreeTaskConfiguration;

public class InvokeTask implements MergeTreeTaskConfiguration<Object> {

	private GridMessagingService _svc;
	private MethodInvocationParams<?, ?, ?, ?> _methodInvocationParams;
	private ObjectKey _key;
	private int _keyVersion;
	private InvokeContext _invokeContext;
	
	/**
	 * Constructor for Object Key task
	 * 
	 * @param svc
	 * @param methodInvocationParams
	 * @param key
	 * @param keyVersion
	 * @param context
	 */

	public InvokeTask(GridMessagingService svc, MethodInvocationParams<?, ?,?,?> methodInvocationParams, ObjectKey key, int keyVersion, InvokeContext context) {
		this._svc = svc;
		this._methodInvocationParams = methodInvocationParams;
		this._key = key;
		this._keyVersion = keyVersion;
		this._invokeContext = context;
	}
	
	/**
	 * Constructor for a task without a key (invoke once)
	 * 
	 * @param svc
	 * @param methodInvocationParams
	 * @param context
	 */

	public InvokeTask(GridMessagingService svc, MethodInvocationParams<?, ?,?,?> methodInvocationParams, InvokeContext context) {
		this._svc = svc;
		this._methodInvocationParams = methodInvocationParams;
		this._key = null;
		// -1 marks a task that has no key version.
		this._keyVersion = -1;
		this._invokeContext = context;
	}
	
	public Object generateThreadLocalResult() {
		return _methodInvocationParams.generateThreadLocalResult(_invokeContext.getInvokeOp());
	}

	/**
	 * Only reduce handlers get a thread-local result object.
	 */
	public boolean hasThreadLocalResult() {
		return _methodInvocationParams.getEventRegistrationReason(_invokeContext.getInvokeOp()) == EventRegistrationReason.ReduceHandler;
	}

	@SuppressWarnings("unchecked")
	public Object runTask(Object to) {
		Object ret = null;
		
		// Counted before any work, so the gap between numberInvoked and numSuccessful includes
		// every task that threw.
		_invokeContext.incrementNumInvoked();
		
		try {
			byte[] encodedBytes = _invokeContext.getParamValue(_svc);
			DecodedInvokeParams params = InvokeParamObjectFactory.decodeInvokeParams(encodedBytes);
			byte[] userParam = params.getUserParamObject();
			String invokeOp = params.getEncodedString();
			
			// Invoke-once tasks have no key, so this branch is tested first and never touches
			// _key. A single-object call without a named single-object handler uses handleSmiEval,
			// which gets no accumulator; every other case goes through handleEval with to.
			if(_invokeContext.isInvokeOnce()) {
				ret = _methodInvocationParams.handleInvokeOnceEval(_invokeContext.getInvokeOp(), invokeOp, userParam, to);
			}
			else if(_invokeContext.isSMI() && !_methodInvocationParams.hasNamedHandler(EventRegistrationReason.SingleObjectHandler, _invokeContext.getInvokeOp())) {
				ret = _methodInvocationParams.handleSmiEval(_key.getKeyBytes(), invokeOp, userParam);
			}
			else if(_invokeContext.isSMI() && _methodInvocationParams.hasNamedHandler(EventRegistrationReason.SingleObjectHandler, _invokeContext.getInvokeOp())) {
				ret = _methodInvocationParams.handleEval(_invokeContext.getInvokeOp(), _key.getKeyBytes(), invokeOp, userParam, to);
			}
			else {
				ret = _methodInvocationParams.handleEval(_invokeContext.getInvokeOp(), _key.getKeyBytes(), invokeOp, userParam, to);
			}
			
			_invokeContext.incrementNumSuccessful();
		} catch (Exception e) {
			// Failures are recorded instead of propagated, so runTask returns null for a failed
			// key.
			_invokeContext.addException(e);
		}
		
		return ret;
	}

	public Object merge(Object to, Object from) {
		try {
			// Each merged value is also stored as the context's result, so the context holds the
			// output of the last successful merge.
			to = _methodInvocationParams.handleMerge(_invokeContext.getInvokeOp(), to, from);
			_invokeContext.setResult(to);
		
			return to;
		} catch(Exception e) {
			// The merge is flagged as failed and the wrapped cause added to the context's trace
			// text before the exception is rethrown to the caller.
			_invokeContext.setMergeFailed(new IllegalStateException("Merge operation failed due to exception", e));
			throw e;
		}
	}

}
