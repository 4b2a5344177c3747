package com.evtania.client.caching.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic merge tree to run the configured tasks on the tree of worker threads.
 * 
 * @param <C> configuration type
 * @param <RESULT> task execution result type
 */
public class MergeTree<C extends MergeTreeTaskConfiguration<RESULT>, RESULT> {

	/**
	 * Runs each configuration's task on a worker and combines worker results up a shallow tree.
	 */
	private final Logger _logger = LogManager.getLogger(MergeTree.class.getName());


	/**
	 * One node per worker. Only nodes with children get a merge lock and a check-in latch.
	 */
	private class Node {
		MergeTree<C, RESULT>.Node parent;
		RESULT result;
		Semaphore mergeLock;
		CountDownLatch childrenToCheckIn;

		private Node(MergeTree<C, RESULT>.Node parent, int numChildren) {
			this.parent = parent;

			if(numChildren > 0) {
				// Starts with zero permits, so no child can merge until this node's own result is
				// recorded.
				this.mergeLock = new Semaphore(0);
				this.childrenToCheckIn = new CountDownLatch(numChildren);
			}
		}
	}

	private List<MergeTree<C, RESULT>.Node> treeNodes;
	private AtomicInteger currentIndex;
	private int numberOfWorkers;
	private List<C> _configurations;	

	// this dedicated service is used by merge tree "thread"
	private final ExecutorService _mergeTreeService = Executors.newSingleThreadExecutor(new ThreadFactory() {		
		@Override
		public Thread newThread(Runnable r) {
			final Thread t = new Thread(r, "MergeTree");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Creates the merge tree for the given array of configuration items.
	 * Each configuration item in the list contains a task that needs to be executed and the task result merge method,
	 * so {@link MergeTreeTaskConfiguration#merge(Object, Object) merge} method of the first configuration item is used.
	 * 
	 * @param configurations configuration items to run in the merge tree. Must have, at least, one configuration item.
	 * 
	 * @see MergeTreeTaskConfiguration
	 * @see MergeTreeTaskConfiguration#merge(Object, Object)
	 */
	public MergeTree(List<C> configurations) {
		this._configurations = configurations;

		// For example, 4 processors and 100 configurations give min(32, 100) = 32 workers. An
		// empty list gives 0 workers, and the later get(0) throws.
		int numberOfWorkers = Math.min(Runtime.getRuntime().availableProcessors() * 8, configurations.size());        	
		this.treeNodes = Collections.synchronizedList(new ArrayList<MergeTree<C, RESULT>.Node>(numberOfWorkers));
		this.numberOfWorkers = numberOfWorkers;

		int[] parent = new int[numberOfWorkers];
		int[] numChildren = new int[numberOfWorkers];
		int i;

		for (i = 0; i < numberOfWorkers; ++i) {
			if(i > 0) {
				parent[i] = getParentIndex(i);
			}
			numChildren[i] = 0;
		}

		for (i = 1; i < numberOfWorkers; ++i) {
			numChildren[parent[i]]++;
		}

		// A parent index is always smaller than its child's, so the parent node already exists
		// when the child is built.
		for(i = 0; i < numberOfWorkers; ++i) {
			treeNodes.add(i, new Node(i > 0 ? treeNodes.get(parent[i]) : null, numChildren[i]) );
		}

		// Nodes are handed out from the highest index down to 0. The counter is never reset, so
		// one instance runs its workers only once.
		currentIndex = new AtomicInteger(numberOfWorkers);
	}

	/**
	 * Odd i goes to i-1 and even i goes to 0. With 6 workers, 0 is parent of 1, 2 and 4; 2 is
	 * parent of 3; 4 is parent of 5.
	 */
	protected int getParentIndex(int childIndex) {
		if(childIndex <= 0) {
			throw new IllegalArgumentException("Child index can not be less than 1.");
		}

		if (childIndex % 2 == 1) {
			return childIndex - 1;
		} else {
			return 0;
		}        	
	}

	private MergeTree<C, RESULT>.Node checkInTheTree() {
		// Each worker takes a distinct node whatever order the calls run in.
		final int index = currentIndex.decrementAndGet();
		return treeNodes.get(index);
	}

	/**
	 * Adds a result to the node and waits until all the children checked-in and merged their results into the parent node.
	 * @param node node of the current worker
	 * @param result result of task execution on the merge nodes. Can be <i>null</i>.
	 */
	private void addResultToTheNodeAndWaitForAllChildrenToMerge(MergeTree<C, RESULT>.Node node, RESULT result) throws InterruptedException {

		node.result = result;

		final CountDownLatch childrenToCheckIn = node.childrenToCheckIn;
		// Leaf nodes have no latch and skip the wait.
		if(childrenToCheckIn != null) {

			// let the children know that MY result has been recorded
			node.mergeLock.release();

			// now wait for all of them to check-in to be able to gather their results
			childrenToCheckIn.await();
		}
	}

	/**
	 * Get parent node where the task should merge its own result.
	 * 
	 * @param node Result is this node that should be merged into it's parent node.
	 * @return parent node with the lock acquired or null if the node is root of the merge tree
	 */
	private MergeTree<C, RESULT>.Node getParentToMergeInto(MergeTree<C, RESULT>.Node node) throws InterruptedException {
		final MergeTree<C, RESULT>.Node parent = node.parent;
		if(parent != null) {
			// Blocks until the parent has recorded its result and no sibling is merging. Every
			// worker must run concurrently, or a child can wait on a parent node that no thread
			// has taken.
			parent.mergeLock.acquire();
			return parent;
		}

		return null;
	}	

	/**
	 * Notifies parent of the the merge tree node that corresponding merge operation is done.
	 * 
	 * @param node node whose merge is done
	 * @param parentLocked whether this node's worker acquired the parent's "merge lock"
	 */
	private void signalMergeDoneToTheParent(MergeTree<C, RESULT>.Node node, boolean parentLocked) {
		final MergeTree<C, RESULT>.Node parent = node.parent;
		if(parent == null)
			return;

		// notify the parent that the merge has been done.
		parent.childrenToCheckIn.countDown();

		// release parent's "merge lock" so other children can start merging.
		if(parentLocked)
			parent.mergeLock.release();
	}

	/**
	 * Worker process running the configuration tasks and merging the results into the parent node.
	 * If worker is the root of the tree, then it returns the overall result.
	 */
	private class Worker implements Callable<RESULT> {

		final List<MergeTreeTaskConfiguration<RESULT>> _configuration;

		public Worker() {
			_configuration = new LinkedList<MergeTreeTaskConfiguration<RESULT>>();
		}

		public void addConfiguration(MergeTreeTaskConfiguration<RESULT> conf)
		{
			_configuration.add(conf);
		}

		@Override
		public RESULT call() throws Exception {

			// Takes the node before running tasks, so every node gets a worker.
			final MergeTree<C, RESULT>.Node workerTreeNode = checkInTheTree();
			MergeTreeTaskConfiguration<RESULT> last = null;
			boolean parentLocked = false;


			try 
			{	
				// Generate streaming result
				RESULT threadLocalResult = null; 
				for (MergeTreeTaskConfiguration<RESULT> conf : _configuration)
				{
					// Thread-local storage is created once, by the first configuration that asks
					// for it, and then passed through all later tasks.
					if ( threadLocalResult == null && conf.hasThreadLocalResult())
					{
						threadLocalResult = conf.generateThreadLocalResult();
					}
					threadLocalResult = conf.runTask(threadLocalResult);
					// Every worker has at least one configuration, so last is set unless a task
					// throws.
					last = conf;
				}

				// add its own result and wait for all children to merge/exit
				addResultToTheNodeAndWaitForAllChildrenToMerge(workerTreeNode, threadLocalResult);

				// is there anyone to notify about merge?
				final MergeTree<C, RESULT>.Node parent = getParentToMergeInto(workerTreeNode);
				parentLocked = true;

				if(parent == null) {	
					// no - we are the root!						
					return workerTreeNode.result;
				}
				// any results at all?
				if(parent.result != null && workerTreeNode.result != null) {
					// The merge function of this worker's last configuration is used; all
					// configurations are expected to share one merger.
					final RESULT merged = last.merge(parent.result, workerTreeNode.result);
					_logger.trace("MERGE: res1: " + parent.result
							+ " res2: " + workerTreeNode.result
							+ " merged: " + merged);

					// merge results and store in the parent
					parent.result = merged;
				} else if(parent.result == null) {
					// parent has no result yet, so it takes over ours
					parent.result = workerTreeNode.result;
				}
			} finally {
				// release the lock of the node
				if(workerTreeNode.mergeLock != null)
					workerTreeNode.mergeLock.release();

				// signal the parent we are done merging
				signalMergeDoneToTheParent(workerTreeNode, parentLocked);
			}

			// Only the root returns a result; other workers hand theirs to the parent and return
			// null.
			return null;
		}
	}

	/*
	 * The MergeTree worker parcels out the work into a sub tree of worker threads, and then
	 * executes the merge on the results of the threads.
	 */
	private class MergeTreeWorker implements Callable<RESULT>
	{
		final ExecutorService _service;
		final CompletableFuture<RESULT> _future;
		final MergeTreeResultHolder<RESULT> _resultHolder;

		public MergeTreeWorker(CompletableFuture<RESULT> future, MergeTreeResultHolder<RESULT> resultHolder, ExecutorService service)
		{
			this._service = service;
			this._future = future;
			_resultHolder = resultHolder;
		}

		@Override
		public RESULT call() 
		{			
			final List<Future<RESULT>> slotFutures = new ArrayList<Future<RESULT>>();

			// Parcel out work
			List<Worker> workers = new ArrayList<Worker>();
			// One worker per tree node, so the count must match the tree built in the constructor.
			for (int i=0; i < numberOfWorkers; i++)
			{
				workers.add(new Worker());
			}

			// Round-robin: 10 configurations on 4 workers give 3, 3, 2 and 2 tasks.
			int workerIndex = 0;
			for (MergeTreeTaskConfiguration<RESULT> configuration : _configurations)
			{
				workers.get(workerIndex).addConfiguration(configuration);
				workerIndex++;
				if ( workerIndex == workers.size())
				{
					workerIndex = 0;
				}
			}

			// All the tasks must use the same merger, so the first one is taken
			MergeTreeTaskConfiguration<RESULT> merger = _configurations.get(0);			

			// Execute task on the merge tree worker thread
			for (Callable<RESULT> slotCall : workers)
			{
				Future<RESULT> slotFuture = _service.submit(slotCall);
				slotFutures.add(slotFuture);
			}

			RESULT finalResult = null;			
			// Failures are collected rather than thrown. Null results, as from non-root workers,
			// are skipped.
			for (Future<RESULT> slotFuture : slotFutures)
			{
				RESULT slotResult = null;
				try
				{
					slotResult = slotFuture.get();
				} catch (InterruptedException e)
				{				
					_resultHolder.addException(e);
				} catch (ExecutionException e)
				{				
					_resultHolder.addException(e);
				}

				if (slotResult != null)
				{
					if (finalResult != null)
					{
						finalResult = merger.merge(finalResult, slotResult);
					} else
					{
						finalResult = slotResult;
					}					
				}
			}
			
			// Store the result in async result holder
			_resultHolder.setResult(finalResult);
			// note, if the future has been cancelled, complete does nothing.
			_future.complete(finalResult);

			
			return finalResult;
		}
	}	


	/**
	 * Executes the tasks in the merge tree and merges results of the tasks using {@link MergeTreeTaskConfiguration#merge(Object, Object) merge} method.
	 * This method returns immediately running everything on the dedicated thread.
	 *
	 * @param future future to be completed with the result of the calculations.
	 * @param holder result holder for the operation
	 * @param service execution service to provision threads for the tasks
	 */
	public void execute(CompletableFuture<RESULT> future, MergeTreeResultHolder<RESULT> holder, ExecutorService service) {

		final Callable<RESULT> treeHead = new MergeTreeWorker(future, holder, service);
		// Returns at once. The head waits on the worker futures on the dedicated thread.
		_mergeTreeService.submit(treeHead);
		// The head is this instance's only task, so its thread ends once the head is done.
		_mergeTreeService.shutdown();
	}
}
