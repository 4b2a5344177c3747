package com.evtania.client.messaging;

import com.evtania.client.messaging.io.SocketPool;
import com.evtania.client.messaging.io.SocketSession;
import com.evtania.client.messaging.messages.MessageHeader;
import com.evtania.client.messaging.messages.SossObjKey;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

/**
 * Handles all communication to the grid.
 * 
 * The core of communication to the store is through two methods, 
 * sendRequestSync and sendRequestAsync.  Both methods take a message 
 * derived from the Request abstract class.  
 * 
 */

public class GridMessagingService {
	
	private final ClientConfiguration _configuration;
	private final SocketPool _socketPool;
	private final ExecutorService _requestPool;
	private final Logger _logger;
	private GatewayReliantHandler _eventHandler;
	
	//Number of times the system will automatically retry a request
	//usually when the system determines that connections to all 
	//gateways fail.  When it reaches that count it will throw
	//a MessagingException
	private final int _requestRetries = 100; 
	//the interval between each new attempt.  Slows us down
	//to give sometime for a gateway to refresh at server
	//while we're retrying requests.
	private final int _requestRetryIntervalMs = 500; //millis
	

	/**
	 * Takes an already constructed client configuration object to connect to a grid.
	 * @param configuration
	 * @throws MessagingException 
	 */
	public GridMessagingService(ClientConfiguration configuration) throws MessagingException{
		_configuration = configuration;

		// This is a static call, so it applies to SossObjKey as a class rather than to this
		// service instance.
		SossObjKey.setNullObjectIdPartitionNumber(configuration.getIgnoreAppId());
		_socketPool = new SocketPool(configuration);
		
		int maxSubmitRequests = _socketPool.getMaxSubmitRequests();
		// One request thread per submit slot the socket pool reports. Daemon threads keep pending
		// requests from holding the JVM open.
		_requestPool = Executors.newFixedThreadPool(maxSubmitRequests, 
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "GMS-Request");
						t.setDaemon(true);
						return t;
					}
				});
		
		_logger = LogManager.getLogger(GridMessagingService.class.getName());
	}
	
	/**
	 * Request to the grid will return a reply synchronously.
	 * @param request The derived request
	 * @return The reply
	 * @throws MessagingException If any of the underlying messaging layers fail (I/O, range, etc.)
	 */
	public <T extends Reply> T sendRequestSync(Request<T> request) throws MessagingException{
		Pair<Gateway, SocketSession> gwSocketPair;
		MessageHeader header = null;
		long start = 0, end = 0, requestStart;
		IOException ioError = null;
		String msg = null;
		int requestCount = 0;
		gwSocketPair = null;
		header = null;
		ioError = null;
		msg = null;
		requestStart = System.currentTimeMillis();
		start = System.nanoTime();
		try {
			header = MessageHeader.get();
			
			end = System.nanoTime();
			_logger.trace("AH in "+(end-start)+" ns.");
			start =System.nanoTime();
			
			request.init(header);
			
			end = System.nanoTime();
		_logger.trace(request.info()+"initialized in "+(end-start)+" ns.");
		
		// Worst case this loop makes 100 attempts. If every attempt takes the sleeping path, that
		// is 100 × 500 ms = 50 s of sleep before the final MessagingException.
		while(requestCount < _requestRetries){
			start = System.nanoTime();
			gwSocketPair = _socketPool.acquire(request);
			
			end= System.nanoTime();
			_logger.trace("SSA in "+(end-start)+" ns.");
			// The trailing else below pairs with this outer null check: a null pair refreshes the
			// gateway list, then sleeps and retries.
			if(gwSocketPair != null)
			if(gwSocketPair.getValue0() == null){
				refreshGatewaysAsync("srsgwn");
				_logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
				try {
					Thread.sleep(_requestRetryIntervalMs);
				} catch (InterruptedException e) {
					throw new MessagingException("Interrupted while waiting to retry connection.", e);
				}
				//re-request gateways.
				requestCount++;
				continue;
			} else if(gwSocketPair.getValue1() == null){
				//an error occurred while connecting; retry right away.
				requestCount++;
				continue;
			} else{
				try {
					// From here start is on the millisecond clock, matching the ms units in the
					// trace below.
					start = System.currentTimeMillis();
					final T replyMessage = gwSocketPair.getValue1().sendRecieveSync(request);

					final MessageHeader replyHeader = replyMessage.header();
					_logger.trace(replyMessage.info()+"received in "+(System.currentTimeMillis()-start)+" ms.");
					
					int replyHeaderVersion = replyHeader.getParam2();
					int currentVersion = gwSocketPair.getValue0().version(gwSocketPair.getValue1().getAddress());
					// A mismatch means store membership changed since the gateway list was read.
					// The refresh is only scheduled, and the reply is still returned to the
					// caller.
					if(replyHeaderVersion != currentVersion){
						_logger.warn("Detected changed store membership (GW: "+gwSocketPair.getValue0()+", rhv: "+replyHeaderVersion+" cv: "+currentVersion+"refreshing gateways.");
						_socketPool.refreshGatewayListAsync("sendSync-i");
					}
					
					//the socket is released in the finally block; the reply keeps its header.
					if(replyHeader == header) header = null;
					return replyMessage;
					
				} catch(IOException ioe){
					msg = "Could not connect to " +gwSocketPair.getValue0()+". Server unavailable. Refreshing gateways.";
					ioError = ioe;
					// The failed session is freed, not released, and finally must not release it
					// again. The loop then falls through to the shared sleep and retry.
					_socketPool.free(gwSocketPair);
					gwSocketPair = null;
					_socketPool.refreshGatewayListAsync("sendSync-e");
					_logger.warn(msg);
				}
			
			}else{
				_socketPool.refreshGatewayListAsync("sendSync-n");
			}
			_logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
				
			try {
				Thread.sleep(_requestRetryIntervalMs);
			} catch (InterruptedException e) {
				throw new MessagingException("Interrupted while waiting to retry connection.", e);
			}
			_logger.warn("Retrying request after sleep; attempt#: "+requestCount);
			//re-request gateways.
			requestCount++;
		}
		
		//all attempts to a connection have failed. recurring errors.
		throw new MessagingException(msg, ioError);
		}catch (Exception e){
			_logger.error(e);
			throw new MessagingException("Exception occurred during request.",e);
		}finally{
		    if(gwSocketPair != null)
		    {
		    	   start = System.nanoTime();
                        // Only a pair that holds a session was actually checked out. Pairs without
                        // one have nothing to release.
                        if(gwSocketPair.getValue1() != null) {
                            _socketPool.release(gwSocketPair);
                        }
					
                end = System.nanoTime();
                _logger.trace("SSAR in "+(end-start)+" ns.");
		    }
	        
		    start = System.nanoTime();
	        // The request header is returned to its pool after every sync request, even when the
	        // attempt failed, unless the returned reply holds it.
	        if(header != null) header.recycle();
	        end = System.nanoTime();
		    _logger.trace("AHR in "+(end-start)+" ns.");
		    _logger.trace(request.info()+" completed in "+(System.currentTimeMillis()-requestStart));
		}
	}
	
	/**
	 * Synchronous request sent through a session for the given async event handler address.
	 * @param request
	 * @param asyncEventHandlerAddress
	 * @return
	 * @throws MessagingException
	 */
	public <T extends Reply> T  sendRequestSync(Request<T> request,InetAddress asyncEventHandlerAddress) throws MessagingException{
		Pair<Gateway, SocketSession> gwSocketPair;
		MessageHeader header = null;
		long start = 0, end = 0, requestStart;
		IOException ioError = null;
		String msg = null;
		int requestCount = 0;
		gwSocketPair = null;
		header = null;
		ioError = null;
		msg = null;
		requestStart = System.currentTimeMillis();
		start = System.nanoTime();
		try {
			header = MessageHeader.get();
			
			end = System.nanoTime();
			_logger.trace("AH in "+(end-start)+" ns.");
			start =System.nanoTime();
			
			request.init(header);
			
			end = System.nanoTime();
		_logger.trace(request.info()+"initialized in "+(end-start)+" ns.");
		
		while(requestCount < _requestRetries){
			start = System.nanoTime();
			gwSocketPair = _socketPool.acquire(asyncEventHandlerAddress);
			
			end= System.nanoTime();
			_logger.trace("SSA in "+(end-start)+" ns.");
			if(gwSocketPair != null)
			{
				// No gateway: refresh and retry immediately. This overload does not sleep on this
				// path.
				if(gwSocketPair.getValue0() == null)
				{
					refreshGatewaysAsync("ngw");
					requestCount++;
					continue;
				}
				else if(gwSocketPair.getValue1() == null)
				{
					//an error occurred while connecting; retry right away.
					requestCount++;
					continue;
				}
				else
				{
					try {
						start = System.currentTimeMillis();
						final T replyMessage = gwSocketPair.getValue1().sendRecieveSync(request);
	
						final MessageHeader replyHeader = replyMessage.header();
						_logger.trace(replyMessage.info()+"received in "+(System.currentTimeMillis()-start)+" ms.");
						
						int replyHeaderVersion = replyHeader.getParam2();
						int currentVersion = gwSocketPair.getValue0().version(gwSocketPair.getValue1().getAddress());
						if(replyHeaderVersion != currentVersion){
							_logger.warn("Detected changed store membership (GW: "+gwSocketPair.getValue0()+", rhv: "+replyHeaderVersion+" cv: "+currentVersion+"refreshing gateways.");
							_socketPool.refreshGatewayListAsync("sendSyncAeh");
						}
						
						//the socket is released in the finally block; the reply keeps its header.
						if(replyHeader == header) header = null;
						return replyMessage;
						
					} 
					catch(IOException ioe)
					{
						msg = "Could not connect to " +gwSocketPair.getValue0()+". Server unavailable. Refreshing gateways.";
						ioError = ioe;
						_socketPool.free(gwSocketPair);
						gwSocketPair = null;
						_socketPool.refreshGatewayListAsync("sendSyncAeh");
						_logger.warn(msg);
					}
				}
			}
			else
			{
				_socketPool.refreshGatewayListAsync("sendSyncAeh");
			}
			
			_logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
				
			try {
				Thread.sleep(_requestRetryIntervalMs);
			} catch (InterruptedException e) {
				throw new MessagingException("Interrupted while waiting to retry connection.", e);
			}
			
			_logger.warn("Retrying request after sleep; attempt#: "+requestCount);
			//re-request gateways.
			requestCount++;
		}
		
		//all attempts to a connection have failed. recurring errors.
		throw new MessagingException(msg, ioError);
		}catch (Exception e){
			_logger.error(e.getMessage());
			throw new MessagingException("Exception occurred during request.",e);
		}finally{
		    if(gwSocketPair != null && gwSocketPair.getValue1() != null){
					_socketPool.release(gwSocketPair);
		    }
		    // The request header is recycled on every exit path, the same as in the first overload.
		    if(header != null) header.recycle();
		    _logger.trace(request.info()+" completed in "+(System.currentTimeMillis()-requestStart));
		}
	}

	
	/**
	 * Makes an asynchronous request to the grid.
	 * @param request
	 * @return
	 * @throws MessagingException
	 */
	public <T extends Reply> CompletableFuture<T> sendRequestAsync(Request<T> request) 
			throws MessagingException{
		
		Pair<Gateway, SocketSession> gwSocketPair;
		MessageHeader header;
		IOException ioError;
		String msg;
		//the number of attempted connections.
		int requestCount = 0;
		
		gwSocketPair = null;
		header = null;
		ioError = null;
		msg = null;
		
		long start;
		long end;
		
		long requestStart = System.currentTimeMillis();
		start = System.nanoTime();
		try {
			//Get the header from the pool.
			header = MessageHeader.get();
			
			end = System.nanoTime();
			_logger.trace("AH in "+(end-start)+" ns.");
			start = System.nanoTime();
			
			request.init(header);
			
			end = System.nanoTime();
			_logger.trace(request.info()+" initialized in "+(end-start)+" ns.");

			while(requestCount < _requestRetries){
				start = System.nanoTime();
				//gets a gateway and socket session for the request.
				gwSocketPair = _socketPool.acquire(request);
				end = System.nanoTime();
				_logger.trace("SSA in "+(end-start)+" ns.");
				
				if(gwSocketPair != null){
					// No gateway found: refresh the list and retry after a pause, as the
					// synchronous overload does.
					if(gwSocketPair.getValue0() == null){
						//we couldn't find a gw; refresh and retry after sleeping.
						refreshGatewaysAsync("ngw");
						_logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
						try {
							Thread.sleep(_requestRetryIntervalMs);
						} catch (InterruptedException e) {
							throw new MessagingException("Interrupted while waiting to retry connection.", e);
						}
						requestCount++;
						continue;
					} else if(gwSocketPair.getValue1() == null){
						//we found gw but couldn't connect; retry right away.
						requestCount++;
						continue;
					} else{
						try{
	                        //complete now holds our reply.
	                        final CompletableFuture<T> future = new CompletableFuture<T>();

	                        // Set per attempt, because the header is shared across retries and the
	                        // local-host flag may change between them.
	                        header.setLocalHostPresent(_socketPool.isLocalHostPresent());
	                        Runnable runnable = gwSocketPair.getValue1().sendRecieveAsync(future, request);
	                        //release the session whether the request completes normally or exceptionally.
	                        future.exceptionally(t -> { 
	                        	
						        // Mapping failures to null lets CleanupRunnable release the
						        // session on either outcome. It runs on _requestPool, so a
						        // completing thread never releases the socket inline.
						        return null;}).thenRunAsync(new CleanupRunnable(gwSocketPair), _requestPool);
	                        _requestPool.submit(runnable);
	                        return future; 
		                    }catch (IOException ioe){
		                    	msg = "Could not connect to gateway. Server unavailable. Refreshing gateways.";
		                        ioError = ioe;
		                        _logger.info(msg);
		                        _socketPool.free(gwSocketPair);
		                        _socketPool.refreshGatewayListAsync("sendAsync-ioe");
		                        _logger.warn(msg);
		                    }
				}
				}else{
					_logger.info("Could not connect to gateway. Server unavailable. Refreshing gateways.");
					_socketPool.refreshGatewayListAsync("sendAsync");
				}
				
				//if we got here, it means we didn't get a connection.
				_logger.warn("Couldn't connect to any gateways. Retrying after 500 ms.");
				try {
					Thread.sleep(_requestRetryIntervalMs);
				} catch (InterruptedException e) {
					throw new MessagingException("Interrupted while waiting to retry connection.", e);
				}
				_logger.warn("Retrying request after sleep; attempt#: "+requestCount);
				//start over at the first while loop
				requestCount++;
			}
			//we're out of the while loop.
			//this means the server couldn't be found.
			throw new MessagingException(msg, ioError);
		}catch (Exception e){
			_logger.error(e.getMessage());
			throw new MessagingException("Exception occurred during request.",e);
		}
	}

	public <T extends Reply> CompletableFuture<T> sendRequestAsync(Request<T> request, InetSocketAddress eventHandlingAddress) 
			throws MessagingException
	{
		Pair<Gateway, SocketSession> gwSocketPair;
		MessageHeader header;
		IOException ioError;
		String msg;
		//the number of attempted connections.
		int requestCount = 0;
		
		gwSocketPair = null;
		header = null;
		ioError = null;
		msg = null;

		try 
		{
			header = MessageHeader.get();
			
			request.init(header);

			while(requestCount < _requestRetries)
			{
				gwSocketPair = _socketPool.acquire(eventHandlingAddress);
				// Unlike the other overloads, an unavailable pair is not retried. The caller gets
				// a null future and must check for it.
				if(gwSocketPair == null)
				{
					return null;
				}
				try{

                    //complete now holds our reply.
                    final CompletableFuture<T> future = new CompletableFuture<T>();

                    header.setLocalHostPresent(_socketPool.isLocalHostPresent());
                    Runnable runnable = gwSocketPair.getValue1().sendRecieveAsync(future, request);

                    //release the session whether the request completes normally or exceptionally.
                    future.exceptionally(t -> null).thenRunAsync(new CleanupRunnable(gwSocketPair), _requestPool);
                    
                    _requestPool.submit(runnable);
                    
                    return future;
	            }
                //An I/O failure on the session, e.g. the remote side closed the connection.
                catch(IOException ioe)
                {
                	msg = "Could not connect to gateway. Server unavailable.";
                    ioError = ioe;
                    
                    _socketPool.free(gwSocketPair);
                    
                    //ask for a new gateway list
                    _socketPool.refreshGatewayListAsync("sendAsyncAeh");
                    _logger.warn(msg);
                    // Only I/O failures count toward the retry limit here, and retries happen
                    // without any sleep.
                    requestCount++;
                }
			}
			//we're out of the while loop.
			//this means the server couldn't be found.
			throw new MessagingException(msg, ioError);
		}
		catch (Exception e)
		{
			_logger.error(e.getMessage());
			throw new MessagingException("Exception occurred during request.",e);
		}
	}
	
	/**
	 * Asks the gateways for their current membership information.  
	 * usually called when something in the system changes, like
	 * a new controller or one fails.
	 */
	public void refreshGatewaysAsync(String caller){
		_socketPool.refreshGatewayListAsync(caller);
	}
	
	public AsyncEventHandler acquireAsyncEventHandler()
	{
		// The handler is created once and then reused. The cast holds because this method is the
		// only place _eventHandler is assigned, always with an AsyncEventHandler.
		if(_eventHandler != null)
			return (AsyncEventHandler) _eventHandler;

		SocketSession primarySession = _socketPool.getAsyncEventHandlerSession();
		// The auxiliary sessions are chosen by the primary session's address, so the primary must
		// be acquired first.
		SocketSession[] auxSession = _socketPool.getAsyncEventHandlerAuxiliarySessions(primarySession.getSocketAddress());

		AsyncEventHandler eventHandler = new AsyncEventHandler(
				this, primarySession, auxSession,
				_configuration.getLocalHostPresent(),
				_configuration.getIgnoreAppId());

		//AsyncEventHandler is reliant on Gateway, so Keep Gateway up-to-date with SocketPool
		_socketPool.registerGatewayReliantHandler(eventHandler);

		_eventHandler = eventHandler;	

		return eventHandler;
	}

	public int getNumHosts(){
        return _socketPool.getNumHosts();
	}
    public List<Integer> getLocalPartitions(){
        // Local partitions exist only when a host runs on this machine. Remote clients get an
        // IllegalArgumentException instead of an empty list.
        if(_socketPool.isLocalHostPresent()) {
            return _socketPool.getLocalPartitions();
        } else {
           throw new IllegalArgumentException("Client is a remote client. Cannot access local partitions because there is no local host.");
        }
	}
    
    public List<Gateway> getActiveGateways(){
   	 return _socketPool.getActiveGateways();
   }

    public boolean isLocalHostPresent(){
    	return _socketPool.isLocalHostPresent();
    }

	private class CleanupRunnable implements Runnable
	{
		private final Pair<Gateway, SocketSession> _gatewaySocketSessionPair;
		
		CleanupRunnable(Pair<Gateway, SocketSession> gatewaySocketSessionPair)
		{
			_gatewaySocketSessionPair = gatewaySocketSessionPair;
		}
		
        public void run()
        {
        	// Only pairs carrying a session are returned to the pool.
        	if(    _gatewaySocketSessionPair != null
        		&& _gatewaySocketSessionPair.getValue1() != null) {
                _socketPool.release(_gatewaySocketSessionPair);
        	}
        }
	}
	
	public void shutdown(){
		_logger.info("Shutting down grid connection...");
		// Sockets are freed before the request threads are interrupted. Queued sends and cleanup
		// tasks may never run after shutdownNow.
		_socketPool.freeAll();
		_requestPool.shutdownNow();
	}
	
}
