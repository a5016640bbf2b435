package ncsa.tools.trebuchet.core.util;

import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ncsa.tools.common.Stoppable;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.IClient;
import ncsa.tools.trebuchet.core.IOperationMonitor;
import ncsa.tools.trebuchet.core.clients.CopyClient;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * This class is used to maintain a pool of CopyClients that can operate in
 * parallel to transfer data. Each pool serves one source, target pair.
 * 
 * 
 */
public class CopyClientPool implements IClient, Stoppable
{
	// ======================================================
	// Class variables.
	// ======================================================

	private static Logger logger = Logger.getLogger(CopyClientPool.class);

	/**
	 * The size of the default pool of copy clients - when no other number is
	 * set in the config.
	 */
	public static final int DEFAULT_POOL_SIZE = 3;

	// ======================================================
	// Instance variables.
	// ======================================================

	protected int poolSize;

	protected IOperationMonitor callback;

	protected URI source;

	protected URI target;

	protected TrebuchetConfiguration configuration;

	protected PooledClientGenerator generator;

	/**
	 * To execute the tasks
	 */
	private CopyClientThreadPoolExecutor executor;

	/**
	 * True when halted.
	 */
	private boolean interrupted;

	/**
	 * The number of CopyClients available for submit. Anytime a copy client is
	 * handed out, this is decremented. When it is released, this is incremented.
	 */
	private int available;

	/**
	 * This is a place to keep CopyClients after they have been generated for
	 * re-use.
	 */
	private List clientPool;

	/**
	 * Maps each future to the client it runs while the copy operation is
	 * being performed.
	 */
	private Map active;

	// ======================================================
	// Constructor(s).
	// ======================================================

	/**
	 * This constructor just sets the source and target appropriately. Call
	 * initialize later to actually create the pool.
	 * 
	 * @param source
	 * @param target
	 */
	public CopyClientPool(URI source, URI target)
	{
		this.source = source;
		this.target = target;
		this.interrupted = false;
	}

	// ======================================================
	// Public methods.
	// ======================================================

	/**
	 * This initializes using the PooledClientGenerator to create each copy
	 * client as needed.
	 * 
	 * @see ncsa.tools.common.interfaces.Initializable#initialize(ncsa.tools.common.types.Configuration)
	 */
	public void initialize(TrebuchetConfiguration configuration)
			throws InitializationException
	{
		try
		{
			generator = TrebuchetExtensionFactory.createPooledClientGenerator(
					source, target);
		}
		catch (Throwable t)
		{
			throw new InitializationException("could not get generator for "
					+ source + ", " + target, t);
		}

		this.configuration = configuration;
		// The generator is initialized once here and again after the resolved client-pool-size has
		// been written back, so the second call sees the final value.
		generator.initialize(configuration);

		Integer size = (Integer)configuration
				.getActualValue( "client-pool-size" );
		if ( size == null )
		{
			poolSize = DEFAULT_POOL_SIZE;
		}
		else
		{
			poolSize = size.intValue();
		}
		// Zero or negative sizes fall back to the default, so a configured 0 gives a pool of 3.
		if ( poolSize < 1 )
		{
			poolSize = DEFAULT_POOL_SIZE;
		}

		logger.debug("intializing pool size to " + poolSize);
		// Writes the resolved size back into the caller's configuration object.
		configuration.addIntProperty( "client-pool-size",
				poolSize );
		generator.initialize(configuration);

		// Clients are generated lazily, so available starts at poolSize even though no client
		// exists yet.
		available = poolSize;
		active = new HashMap();
		clientPool = new ArrayList();

		// we need to push the thread pool size onto the static before
		// calling subscribe on it in case it has not been instantiated
		// yet
		Integer threadCount = (Integer)configuration
				.getActualValue( "thread-pool-size" );
		// The capacity only takes effect if subscribe has to create the executor. A running
		// executor keeps its size.
		if ( (threadCount != null) && (threadCount.intValue() > 0) )
		{
			CopyClientThreadPoolExecutor
					.setThreadPoolCapacity( threadCount );
		}
		executor = CopyClientThreadPoolExecutor.subscribe();

		logger.debug("number of threads: "
				+ executor.getMaximumPoolSize());

	}

	/**
	 * Takes the next available client (waiting while none is available),
	 * hands it the entry and executes it.
	 * 
	 * @see ncsa.tools.trebuchet.core.IClient#submit(ncsa.tools.trebuchet.core.data.ReverseLookupEntry)
	 */
	public void submit(ReverseLookupEntry entry) throws FatalErrorDuringOperationException
	{
		// Blocks until a client is free. A null result means the pool was halted, and the entry is
		// dropped without error.
		CopyClient client = getNextAvailableClient();
		if ( client == null )
		{
			return;
		}
		client.setEntry( (CopyEntry)entry );
		// register must come before submit, because the executor's submit looks up the pool by
		// this client.
		executor.register(client, this);
		executor.submit(client);
	}

	/**
	 * Called from the executor while it holds its clientPools lock, so this lock is always taken
	 * second on that path.
	 */
	public void registerAsActive(Future future, CopyClient client)
	{
		synchronized (this.active)
		{
			logger.debug("active: " + future + ", "
					+ client);
			this.active.put(future, client);
		}
	}

	/**
	 * Futures that are not in active are ignored. After halt has cleared the map, a release
	 * returns nothing to the pool and leaves available unchanged.
	 */
	public void release(Future future)
	{
		synchronized (this.active)
		{
			logger.debug("releasing " + future);
			CopyClient client = (CopyClient)this.active.remove(future);
			if ( client != null )
			{
				clientPool.add(client);
				available++;
				logger.debug("released " + client + "; "
						+ available + " now available");
				// Wakes submitters waiting in getNextAvailableClient.
				active.notifyAll();
			}
		}
	}

	/**
	 * Closes all of the available copy clients. If some of them are in the
	 * middle of operating they will not be closed.
	 * 
	 * @see ncsa.tools.trebuchet.core.IClient#close()
	 */
	public void close()
	{
		// Before initialize, active is null and there is nothing to close.
		if ( this.active == null )
		{
			return;
		}
		synchronized (this.active)
		{
			logger.debug("closing pool ...");
			// Only idle clients are closed. Clients still mapped in active are left running.
			for (Iterator iter = this.clientPool.iterator(); iter.hasNext();)
			{
				CopyClient client = (CopyClient)iter.next();
				client.close();
			}
			clientPool.clear();
			available = 0;

			// A halt or a close drops the pool's one executor subscription, so a close after a halt
			// leaves it. The shared executor shuts down when the count reaches zero.
			if ( !interrupted )
			{
				CopyClientThreadPoolExecutor.unsubscribe();
			}
		}
	}

	/**
	 * @see Stoppable#halt()
	 */
	public void halt()
	{
		// Must follow initialize, because it locks on active.
		synchronized (this.active)
		{
			logger.warn("halting pool ...");
			interrupted = true;

			Iterator iter = active.keySet().iterator();
			Future future;
			while (iter.hasNext())
			{
				future = (Future)iter.next();
				((CopyClient)active.get(future)).halt();
				if ( (future != null) && !future.isDone()
						&& !future.isCancelled() )
				{
					future.cancel(true);
				}
			}
			active.clear();

			// After a halt, available is capped at the default, so a poolSize of 10 gives 3.
			available = Math.min(poolSize, DEFAULT_POOL_SIZE);

			logger.warn("pool halted; available = " + available
					+ "; notifying ...");
			active.notifyAll();
			
			CopyClientThreadPoolExecutor.unsubscribe();
		}
	}

	/**
	 * Waits until a client is available, then takes one from the pool or
	 * generates a new one.
	 * 
	 * @return the client, or null if the pool was halted
	 * @throws FatalErrorDuringOperationException 
	 */
	private CopyClient getNextAvailableClient() throws FatalErrorDuringOperationException
	{
		CopyClient retval = null;
		logger.debug("getNextAvailableClient");
		synchronized (this.active)
		{
			// The wait rechecks every 5 seconds, so a missed notify delays a submitter by at most
			// 5 s. An interrupt keeps its flag and fails the submit.
			while ( !interrupted && available < 1 )
			{
				try
				{
					logger.debug("waiting...");
					active.wait(5000L);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					throw new FatalErrorDuringOperationException(e);
				}
			}
			// interrupted is never reset, so a halted pool hands out no more clients.
			if ( interrupted ) { return null; }

			// if we got here, we are good to go
			try
			{
				// Idle clients are reused first. A new client is generated only when none is idle.
				if ( clientPool.isEmpty() )
				{
					logger.debug("getting client from generator");
					retval = generator.generateClient();
				}
				else
				{
					logger.debug("getting client from client pool");
					retval = (CopyClient)clientPool.remove(0);
				}
				retval.setCallback(callback);
				// New and reused clients alike get the current callback and are re-initialized on
				// every hand-out.
				retval.initialize(configuration);

				logger.debug("got client: " + retval);
			}
			catch (Throwable e)
			{
				// Any failure, including one from the generator, becomes fatal, and available is
				// left undecremented.
				throw new FatalErrorDuringOperationException(
						"could not create client for "
						+ source + " to " + target, e);
			}

			available--;
			logger.debug("got client, : " + available
					+ " now available");
		}
		return retval;
	}

	/**
	 * @see ncsa.tools.trebuchet.core.IClient#setCallback(ncsa.tools.trebuchet.core.IOperationMonitor)
	 */
	public void setCallback(IOperationMonitor callback)
	{
		this.callback = callback;
	}

	public URI[] getUriPair()
	{
		// A new array is returned on each call.
		URI[] retval = { source, target };
		return retval;
	}

}
