/*
 * Tracks the state of one grid method invocation. The constructor copies the op, keys, flags, key
 * count and timeout out of the InvokeParams, and tasks on other threads then update the atomic
 * counters, the shared result and a growing text of stack traces while the invocation runs. Every
 * exception-recording method appends a full stack trace under the instance monitor and raises
 * numExceptions, and getExceptions returns that text only once at least one has been counted. The
 * completion flag, the timeout check and the first-success flag let callers decide when, and by
 * whom, the invocation is finished.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.CacheSerializer;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.util.InvokeParamObjectFactory;
import com.evtania.client.caching.util.MergeTreeResultHolder;
import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.InvokeParams;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvokeContext implements MergeTreeResultHolder<Object> {
	private final Logger _logger = LogManager.getLogger(
			InvokeContext.class.getName());
	
	private final long invokeOp;
	private final int invokeAppId;
	
	private final ObjectKey paramKey;
	private final ObjectKey resultKey; 
	private final ObjectKey exceptionKey; 
	private final ObjectKey singleKey;
	
	private final boolean isMergeRequest;
	private final boolean isInvokeOnce;
	private final boolean isVersionInKey;
	private final int hostId;
	/**
	 * Kept whole so later calls can read the immediate-params field, the inline value and the
	 * event flag from the original request.
	 */
	private final InvokeParams sossInvokeParams;
	
	private final long invokeTimeout;
	/**
	 * Set once at construction; isTimedOut and getTimeRunning both measure elapsed milliseconds
	 * from this value.
	 */
	private long invocationStartedTime;
	private volatile Object invocationParameters;

	/**
	 * Running result: merge stores each combined value here, and the merge-request path stores the
	 * previously saved result here.
	 */
	Object result;
	boolean mergeFailed = false;
	
	/**
	 * Holds the concatenated stack traces of every recorded exception, preallocated at 50000
	 * characters.
	 */
	private final StringBuilder exceptionString = new StringBuilder(50000);
	
	private final AtomicInteger numberInvoked = new AtomicInteger(0);
	private final AtomicInteger numSuccessful = new AtomicInteger(0);
	/**
	 * Handed out as the counter itself so callers can increment it directly; its value only shows
	 * up in toString here.
	 */
	private final AtomicInteger nonoptimisedReads = new AtomicInteger(0);
	private final AtomicInteger numExceptions = new AtomicInteger(0);
	/**
	 * Starts true so that exactly one caller of checkIsFirstAndSet ever gets true.
	 */
	private final AtomicBoolean isFirstSuccessfulResult = new AtomicBoolean(true);
	private final long numKeys;
	private final int epoch;
	private volatile boolean completed = false;
	/**
	 * Monitor returned by getLockObject for callers to synchronize on; it is separate from the
	 * instance monitor used by the exception methods.
	 */
	private final Object _lockObject = new Object();
	private CacheSerializer<?> paramSerializer = null;
	private CacheSerializer<?> resultSerializer;

	private volatile boolean isInitialized;

	private Future cleanupTask;
	
	public InvokeContext(int epoch, InvokeParams params, 
			ObjectKey singlekey, boolean isMergeRequest) {
		
		this.invokeAppId = params.getAppId(); 
		this.invokeOp = params.getInvokeOp();
		this.paramKey = params.getParamsKey(isMergeRequest);
		this.resultKey = params.getResultsKey(); 
		this.singleKey = singlekey;
		this.exceptionKey = params.getExceptionsKey(); 
		this.isMergeRequest = isMergeRequest;
		// Invoke-once mode is decided purely by the request's app id.
		this.isInvokeOnce = (params.getAppId() == Constants.MGTI_APPID_INVOKE_ONCE);
		this.sossInvokeParams = params;
		this.numKeys = params.getNumKeys();
		this.invokeTimeout = params.getInvokeTimeout();
		this.invocationStartedTime = System.currentTimeMillis();
		this.hostId = params.getHostId();
		
		this.isVersionInKey = params.getRequestVersionNumber();
		
		// An invoke-once call that is not a merge must carry exactly one key; with 0 or 3 keys the
		// error is recorded at once, so numExceptions is already 1 before any task runs.
		if (isInvokeOnce && !isMergeRequest && numKeys != 1) {
			addException(new IllegalStateException("Invoke once failed, wrong key.\n"));
		}

		this.epoch = epoch;
	}
	
	/**
	 * Renders the full stack trace into the shared text; synchronized so traces from concurrent
	 * tasks do not interleave.
	 */
	public synchronized void addException(Exception e) {
		StringWriter writer = new StringWriter();

		e.printStackTrace(new PrintWriter(writer));
		exceptionString.append(writer.toString());
		writer.flush();
		try {
			writer.close();
		} catch (IOException e1) {
		}
		numExceptions.addAndGet(1);		
	}

	public synchronized void addException(Throwable e) {
		// A null throwable is ignored and not counted.
		if(e == null) return;
		StringWriter writer = new StringWriter();

		e.printStackTrace(new PrintWriter(writer));
		exceptionString.append(writer.toString());
		writer.flush();
		try {
			writer.close();
		} catch (IOException e1) {
		}
		numExceptions.addAndGet(1);		
	}
	
	/**
	 * The failure flag is set even when e is null; only a non-null exception adds a trace and
	 * raises the count.
	 */
	public synchronized void setMergeFailed(Exception e) {
		this.mergeFailed  = true;
		if(e == null) return;
		StringWriter writer = new StringWriter();

		e.printStackTrace(new PrintWriter(writer));
		exceptionString.append(writer.toString());
		writer.flush();
		try {
			writer.close();
		} catch (IOException e1) {
		}
		numExceptions.addAndGet(1);		
	}
	
	public long getInvokeOp() {
		return invokeOp;
	}
	
	public ObjectKey getParamKey() {
		return paramKey;
	}

	/**
	 * When the immediate-params field is 1 or 2, the serialized parameters come straight from the
	 * request; otherwise they are fetched from the grid under paramKey. A null paramKey or a
	 * messaging failure yields null, and the failure is only logged.
	 */
	public byte[] getParamValue(GridMessagingService svc) {
		if(sossInvokeParams.getImmediateParams() == 1 ||
				sossInvokeParams.getImmediateParams() == 2) {
			return sossInvokeParams.getInlineOrImmediateParamValue();
		}
		
		if(paramKey == null) {
			return null;
		}
		
		try {
			return InvokeParamObjectFactory.getParamValue(svc, paramKey);
		} catch (MessagingException e) {
			_logger.error(e.getMessage());
			return null;
		}
	}
	
	public ObjectKey getResultKey() {
		return resultKey;
	}

	public ObjectKey getExceptionKey() {
		return exceptionKey;
	}

	public boolean isMergeRequest() {
		return isMergeRequest;
	}
	
	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public int getNumberInvoked() {
		return numberInvoked.get();
	}

	public void setNumberInvoked(int numberInvoked) {
		this.numberInvoked.set(numberInvoked);
	}
	
	public void incrementNumInvoked() {
		this.numberInvoked.incrementAndGet();
	}
	
	public AtomicInteger getNonOptimisedReadsCounter() {
		return this.nonoptimisedReads;
	}
	
	public InvokeParams getSossInvokeParams() {
		return sossInvokeParams;
	}

	public int getEpoch() {
		return epoch;
	}

	public int getNumSuccessful() {
		return numSuccessful.get();
	}

	public void setNumSuccessful(int numSuccessful) {
		this.numSuccessful.set(numSuccessful);
	}
	
	public void incrementNumSuccessful() {
		this.numSuccessful.incrementAndGet();
	}

	/**
	 * Atomic test-and-clear: only the first caller across all threads sees true.
	 */
	public boolean checkIsFirstAndSet() {
		return this.isFirstSuccessfulResult.compareAndSet(true, false);
	}

	public boolean isCompleted() {
		return completed;
	}
	
	public void setCompleted() {
		this.completed = true;
	}

	public Object getLockObject() {
		return _lockObject;
	}

	public long getNumKeys() {
		return numKeys;
	}

	/**
	 * Null means no exception was recorded; otherwise the string holds every trace in the order it
	 * was added.
	 */
	public String getExceptions() {
		if(numExceptions.get() > 0) {
			return exceptionString.toString();
		}
		else{
			return null;
		}
	}
	
	public String toString() {
		return "InvokeContext[; objects=" + this.numKeys + "; " +
				"param=" + paramKey + "; result=" + resultKey + "; isMerge="+isMergeRequest+"; "+
				"isSMI=" + isSMI() + "; isInvokeOnce=" + isInvokeOnce + "; " +
				"numKeys=" + numKeys +
				"; numInvoked=" + this.numberInvoked +
				"; numExceptions=" + this.numExceptions +
				"; nonOptimisedReads=" + this.nonoptimisedReads + "]";
	}

	public long getInvokeTimeout() {
		return invokeTimeout;
	}

	/**
	 * A timeout of 0 means no limit. Elapsed time is truncated to whole seconds before the
	 * comparison, so with a timeout of 2 the invocation is not timed out at 2999 ms but is at 3000
	 * ms.
	 */
	public boolean isTimedOut() {
		if(getInvokeTimeout() == 0) return false;
		
		return (System.currentTimeMillis() - invocationStartedTime) / 1000 > getInvokeTimeout(); 
	}

	public ObjectKey getSingleKey() {
		return singleKey;
	}

	/**
	 * A single-object invocation is recognised only by having a non-null single key.
	 */
	public boolean isSMI() {
		return singleKey != null;
	}
	
	public boolean isSMIEvent() {
		return sossInvokeParams.getIsSmiEvent();
	}

	public long getTimeRunning() {
		return System.currentTimeMillis() - invocationStartedTime;
	}

	public boolean isInvokeOnce() {
		return isInvokeOnce;
	}

	public int getHostId() {
		return this.hostId;
	}
	
	public int getInvokeAppId() {
		return invokeAppId;
	}

	public CacheSerializer<?> getParamSerializer() {
		return paramSerializer;
	}

	public CacheSerializer<?> getResultSerializer() {
		return resultSerializer;
	}

	public void setCleanupTask(Future cleanupTask) {
		this.cleanupTask = cleanupTask;
		
	}

	public Future getCleanupTask() {
		return cleanupTask;
	}

	public boolean isVersionInKey() {
		return this.isVersionInKey;
	}
}
