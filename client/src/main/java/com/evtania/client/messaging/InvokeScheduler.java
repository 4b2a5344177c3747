/*
 * Dispatches each incoming invocation onto a fixed pool of daemon threads, choosing one of five
 * paths from the context: ordered per-key post events, a single-object call, a per-key merge tree,
 * a keyless invoke-once run, or reading back a saved result for a merge request. Each path ends by
 * running a CompleteInvokeTask, either chained on a future or started directly in the common pool
 * when scheduling fails or nothing remains to run. The static event map and its lock are shared by
 * all scheduler instances, so post events for one key queue behind a single task.
 */
package com.evtania.client.messaging;

import com.evtania.client.caching.LockToken;
import com.evtania.client.caching.ObjectKey;
import com.evtania.client.caching.ReadPolicyBuilder;
import com.evtania.client.caching.RequestStatus;
import com.evtania.client.caching.VersionToken;
import com.evtania.client.caching.util.MergeTree;
import com.evtania.client.messaging.messages.ReadObjectReply;
import com.evtania.client.messaging.messages.ReadObjectRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InvokeScheduler {
	private final Logger _logger = LogManager.getLogger(
			InvokeScheduler.class.getName());
	
	private final ExecutorService _service;
	
	/**
	 * Static and shared across instances; maps a key to the task handling its post events, and is
	 * touched here only under EVENT_LOCK's write lock.
	 */
	static HashMap<ObjectKey, PostEventTask> IN_ORDER_EVENTS = new HashMap<>();
	static final ReadWriteLock EVENT_LOCK = new ReentrantReadWriteLock();
	
	public InvokeScheduler(int numThreads) {
		// Daemon threads, so the pool does not keep the JVM alive.
		this._service =  Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}});
	}

	public void schedule(GridMessagingService svc, MethodInvocationParams<?, ?,?,?> params, InvokeContext invokeContext, InputStream keyStream) 
			throws IOException {

		
		// Post-event path: events for the same single key are handed to one PostEventTask in
		// arrival order rather than run in parallel.
		if(invokeContext.isSMIEvent()) {
			// Actual POST event
			final KeyReader keyReader = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
			// Reads and discards every key so the key block of the stream is fully consumed; the
			// key actually used comes from the context.
			for(ObjectKey inlineKey = keyReader.nextKey(); inlineKey != null; inlineKey = keyReader.nextKey());
			CompletableFuture<InvokeContext> completableFuture = new CompletableFuture<>();
			ObjectKey key = invokeContext.getSingleKey();
			
			EVENT_LOCK.writeLock().lock();
			
			// The first event for a key creates and submits the task; later events, while the key
			// is still in the map, are appended to that task. Holding the write lock keeps the
			// check and the insert atomic.
			if(!IN_ORDER_EVENTS.containsKey(key)) {
				PostEventTask task = new PostEventTask(key, svc, new InvokeEventMetadata(completableFuture, invokeContext), params);
				IN_ORDER_EVENTS.put(key, task);
				_service.submit(task);
			}
			else{
				PostEventTask task = IN_ORDER_EVENTS.get(key);
				task.addEvent(new InvokeEventMetadata(completableFuture, invokeContext));
			}

			// A failed event future records its cause on the context and still completes the
			// invocation, because exceptionally turns the failure into a normal value before
			// thenRun.
			completableFuture.exceptionally((ex) -> {
				invokeContext.addException(ex);
				return invokeContext;
			}).thenRun(new CompleteInvokeTask(svc, invokeContext));	
			
			EVENT_LOCK.writeLock().unlock();
			
		} else if (invokeContext.isSMI()) {
			final KeyReader keyReader = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
			for(ObjectKey inlineKey = keyReader.nextKey(); inlineKey != null; inlineKey = keyReader.nextKey());
			
			ObjectKey key = invokeContext.getSingleKey();
			CompleteInvokeTask completeInvokeTask = new CompleteInvokeTask(svc, params, invokeContext);
			CompletableFuture<InvokeContext> future = new CompletableFuture<>();
			// After the drain, the reader's current version is that of the last key read, and it
			// is passed along with the single key.
			SingleMethodInvokeTask task = new SingleMethodInvokeTask(svc, params, key, keyReader.getCurrentVersion(), invokeContext, future);

			future.thenRun(completeInvokeTask);

			try {
				_service.submit(task);
			} catch (Exception e) {
				// Cancelling completes the future exceptionally, so the completion chained above
				// never runs and the CompleteInvokeTask started here is the only one.
				future.cancel(true);
				invokeContext.addException(e);
				CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
			} 
		}
		else if(!invokeContext.isMergeRequest() && !invokeContext.isInvokeOnce()) 
		{
			final KeyReader keys = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), 
					invokeContext.isVersionInKey(), keyStream);

			ObjectKey key = null;

			// One task per key; the merge tree runs them and combines their results.
			List<InvokeTask> tasks  = new LinkedList<>();
			
			_logger.trace("Expecting " + invokeContext.getNumKeys() + ". Creating tasks.");
			
			// Each key is paired with the version read alongside it, which stays 0 when versions
			// are not in the key.
			while((key = keys.nextKey()) != null) {
				InvokeTask task = new InvokeTask(svc, params, key, keys.getCurrentVersion(), invokeContext); 
				tasks.add(task);
			}
			
			_logger.trace("Keys read, creating merge tree");
			MergeTree<InvokeTask,Object> mergeTree = new MergeTree<>(tasks);

			CompletableFuture<Object> future = new CompletableFuture<>();
			
			try{
				CompleteInvokeTask completeInvokeTask = new CompleteInvokeTask(svc, params, invokeContext);
								
				future.thenRun(completeInvokeTask);

				mergeTree.execute(future, invokeContext, _service);
				_logger.trace("Merge tree started");
			}catch(Exception e) {
				future.cancel(true);
				invokeContext.addException(e);
				CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
			}
		}
		else if(invokeContext.isInvokeOnce() && !invokeContext.isMergeRequest()) {
			final KeyReader keyReader = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
			
			for(ObjectKey key = keyReader.nextKey(); key != null; key = keyReader.nextKey());
			
			final List<InvokeTask> tasks = new LinkedList<>();
			
			CompleteInvokeTask completeInvokeTask = new CompleteInvokeTask(svc, params, invokeContext);
			CompletableFuture<Object> future = new CompletableFuture<>();

			future.thenRun(completeInvokeTask);
			
			// Invoke once runs a single keyless task, still through a merge tree so the same
			// completion path applies.
			InvokeTask task = new InvokeTask(svc, params, invokeContext);
			tasks.add(task);
			
			final MergeTree<InvokeTask,Object> mergeTree = new MergeTree<InvokeTask,Object>(tasks);

			try {
				mergeTree.execute(future, invokeContext, _service);
			} catch (Exception e) {
				future.cancel(true);
				invokeContext.addException(e);
				CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
			}
		}
		else{
			// Initiates read of result before merge takes place
			try {
				
				ObjectKey key = invokeContext.getParamKey();
				
				// Synchronous read of the object stored under the parameter key. Only status
				// ObjectRetrievedAndLocked counts as success; any other status completes the
				// invocation with no result set.
				ReadObjectReply readReply = svc.sendRequestSync(
						new ReadObjectRequest(key, LockToken.emptyLockToken(), 
								VersionToken.emptyVersionToken(), true, false, false, ReadPolicyBuilder.defaultPolicy()));
				
				if(readReply.getRequestStatus() != RequestStatus.ObjectRetrievedAndLocked) {
					_logger.trace("Couldn't read previous result.");
					CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
					return;
				}
				
				byte[] result = readReply.value();
				// The stored bytes are deserialized with the invocation's op and become the
				// context result that the completion task sees.
				Object prevResult = params.deserializeResult(invokeContext.getInvokeOp(), result);
	
				invokeContext.setResult(prevResult);
								
				CompleteInvokeTask completeInvokeTask = new CompleteInvokeTask(svc, params, invokeContext);
				CompletableFuture.runAsync(completeInvokeTask);
				
			} catch (Exception e) {
				// A failure in the read or the deserialize is recorded, and the invocation is
				// still completed.
				invokeContext.addException(e);
				_logger.error(e);
				_logger.error("Calling complete invoke due to exception.");
				CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
			}
		}
	}
	
	/**
	 * Fails an invocation that has no matching handler: it consumes any keys from the stream,
	 * records an IllegalArgumentException naming the expected and registered types, and completes
	 * asynchronously.
	 */
	public void scheduleNoHandler(GridMessagingService svc, MethodInvocationParams<?, ?,?,?> params, InvokeContext invokeContext, InputStream keyStream, String expected, String actual) 
			throws IOException {
		
		if( keyStream != null) {
			final KeyReader keyReader = new KeyReader(invokeContext.getNumKeys(), invokeContext.getInvokeAppId(), invokeContext.isVersionInKey(), keyStream);
			
			for(ObjectKey key = keyReader.nextKey(); key != null; key = keyReader.nextKey());
		}
		
		invokeContext.addException(new IllegalArgumentException("No registered handler for invocation type. Expected: " + expected + " registered: " + actual));
		CompletableFuture.runAsync(new CompleteInvokeTask(svc, params, invokeContext));
	}
}
