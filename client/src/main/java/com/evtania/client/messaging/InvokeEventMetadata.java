/*
 * Pairs an invocation context with the future that completes a queued post event, so per-key event
 * tasks can finish each event and its completion chain.
 */
package com.evtania.client.messaging;

import java.util.concurrent.CompletableFuture;

public class InvokeEventMetadata {
	private InvokeContext _context;
	private CompletableFuture<InvokeContext> _future;
	
	public InvokeEventMetadata(CompletableFuture<InvokeContext> future, InvokeContext context) {
		this._future = future;
		this._context= context;
	}

	public InvokeContext getContext() {
		return _context;
	}
	
	public CompletableFuture<InvokeContext> getFuture() {
		return _future;
	}
}
