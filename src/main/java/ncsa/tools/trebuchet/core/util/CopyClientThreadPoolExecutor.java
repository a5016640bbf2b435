package ncsa.tools.trebuchet.core.util;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.HashMap;
import java.util.Map;

import ncsa.tools.trebuchet.core.clients.CopyClient;

import org.apache.log4j.Logger;

/**
 * A simple singleton interface to a thread pool executor. Several copy client
 * pools may subscribe to the same executor. This configures a
 * ThreadPoolExecutor with corePoolSize = maximumPoolSize = THREAD_POOL_CAPACITY.
 * 
 * 
 */
public class CopyClientThreadPoolExecutor extends ThreadPoolExecutor
{
	private static Logger logger = Logger
			.getLogger(CopyClientThreadPoolExecutor.class);

	/**
	 * Shared by all pools. It is created on the first subscribe and dropped when the last
	 * subscriber leaves.
	 */
	private static CopyClientThreadPoolExecutor executor;

	private static int THREAD_POOL_CAPACITY = 30;

	private static int subscriptions = 0;

	// ======================================================
	// Instance variables.
	// ======================================================

	/**
	 * A map to register copy client pools so their clients can be freed on
	 * completion.
	 */
	private Map clientPools;

	// ======================================================
	// Public methods.
	// ======================================================

	/**
	 * This method should be called by any client pools that are planning on
	 * using this executor.
	 */
	public synchronized static CopyClientThreadPoolExecutor subscribe()
	{

		if ( executor == null )
		{
			// Core and maximum size are both the capacity and the queue is unbounded, so at most
			// that many copies run at once and the rest wait in the queue.
			executor = new CopyClientThreadPoolExecutor(
					THREAD_POOL_CAPACITY, // core
					0,
					TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue() );
		}

		++subscriptions;

		return executor;
	}

	/**
	 * This method should be called by client pools when they stop using this
	 * executor. The executor is shut down when no subscriptions remain.
	 */
	public synchronized static void unsubscribe()
	{
		if ( executor == null )
		{
			// unsubscribe was called more times than subscribe.
			return;
		}

		// After the count reaches zero and the executor is shut down, a later subscribe creates a
		// fresh executor with the capacity current at that time.
		--subscriptions;
		if ( subscriptions == 0 )
		{
			executor.shutdown();
			executor = null;
		}
	}

	public synchronized static void setThreadPoolCapacity(int capacity)
	{
		THREAD_POOL_CAPACITY = capacity;
	}

	// ======================================================
	// Implementation of/overrides of:
	// ThreadPoolExecutor.
	// ======================================================

	private CopyClientThreadPoolExecutor(int poolSize, long keepAlive,
			TimeUnit unit, BlockingQueue queue)
	{
		// core and maximum size are the same, giving a fixed number of threads
		super(poolSize, poolSize, keepAlive, unit, queue);
		this.clientPools = new HashMap();
	}

	/**
	 * Holds the client-to-pool mapping until submit re-keys it by the returned future.
	 */
	public void register(CopyClient client, CopyClientPool pool)
	{
		synchronized (clientPools)
		{
			clientPools.put(client, pool);
		}
	}

	/**
	 * Here we need to log the CopyClientPool that controls this client so
	 * afterExecute can call it's release(this) method.
	 * 
	 * @see edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor#submit(java.lang.Runnable)
	 */
	public Future submit(Runnable task)
	{
		Future future = null;
		synchronized (clientPools)
		{
			// super.submit runs while clientPools is held. A task that finishes at once therefore
			// waits in afterExecute until its future has been registered.
			future = super.submit(task);

			logger.debug("registering pool and future");
			CopyClientPool pool = (CopyClientPool)clientPools.remove(task);
			pool.registerAsActive(future, (CopyClient)task);

			clientPools.put(future, pool);
		}
		return future;
	}

	/**
	 * Here we need to tell the pool that this copy client is done so it can be
	 * made available for more action.
	 * 
	 * @see edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable,
	 *      java.lang.Throwable)
	 */
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		synchronized (clientPools)
		{
			// The lookup relies on r being the same future object that submit stored as the key.
			CopyClientPool pool = (CopyClientPool)clientPools.remove(r);
			logger.debug("releasing " + r);
			pool.release((Future)r);
		}
	}
}
