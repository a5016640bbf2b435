/*
 * Runs a cache-based operation on entries produced by a scan. createCacheAgent builds a
 * ScannedInputAgent that shares the operation's monitor. runInternal opens the cache, verifies the
 * target, scans, then consumes the entries and post-processes. The list cache, its file name and
 * the URI pattern are copied into the agent when it is created, so they must be set before that.
 * Errors from the run or from the scan end up in thrown, and the run's own error takes priority.
 */
package ncsa.tools.trebuchet.core.operations;

import java.io.IOException;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.IScannedOperation;
import ncsa.tools.trebuchet.core.agents.cache.CacheAgent;
import ncsa.tools.trebuchet.core.agents.cache.ScannedInputAgent;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

import org.apache.log4j.Logger;

public abstract class ScannedInputOperation extends CacheBasedOperation
		implements IScannedOperation
	{


	protected static final Logger logger = Logger.getLogger(ScannedInputOperation.class);


	protected ListCache					cacheForScan;
	protected String 					cacheFileForScan;
	protected UriPattern        	pattern;
	private   ScannedInputAgent 	scanningAgent;


	public void runInternal()
		{
		setRunning(true);
		addListeners();
		operationStarted();

		try
			{
			cacheAgent.open();
			verifyTarget();

			scanningAgent.startScanning();

			// A scan error recorded by this point aborts the run before any entries are consumed
			// or post-processed.
			Throwable scanError = scanningAgent.getProcessingError();
			if (scanError != null)
				throw scanError;

			consumeEntries();
			postprocess();

			synchronized (monitor)
				{
				logger.debug("MARKING DONE");

				// Checked under monitor, which the scanning agent shares. An interrupted run, or
				// one whose scan failed, is never marked done.
				if (!interrupted && scanningAgent.getProcessingError() == null)
					cacheAgent.markAsDone();
				}
			}
		catch (Throwable e)
			{
			thrown = e;
			synchronized (monitor)
				{
				if (interrupted)
					logger.warn("operation interrupted: " + e.getMessage());
				else
					{
					logger.error("operation error", e);
					// Only a real failure halts the scanner here, because on an interrupt
					// processInterrupt has already halted it.
					scanningAgent.halt();
					}
				}
			}

		// Read again because the scan may have failed after the earlier check. If the run itself
		// failed, that error is kept in thrown and this one is only logged.
		Throwable scanningError = scanningAgent.getProcessingError();
		if (thrown == null)
			thrown = scanningError;
		synchronized (monitor)
			{
			if (scanningError != null)
				{
				if (interrupted)
					logger.warn("operation interrupted: " + scanningError.getMessage());
				else
					logger.error("scanning agent error", scanningError);
				}
			}

		removeListeners();
		operationFinished();
		setRunning(false);
		}


	protected CacheAgent createCacheAgent()
		{
		ScannedInputAgent agent = new ScannedInputAgent(monitor);

		agent.setListCache(cacheForScan);
		agent.setListCacheFile(cacheFileForScan);
		agent.setCache(cache);
		agent.setPattern(pattern);

		scanningAgent = agent;
		return agent;
		}


	protected abstract void verifyTarget()
			throws FatalErrorDuringOperationException;


	/**
	 * Halts the scanner before the base class handles the interrupt.
	 */
	protected void processInterrupt()
		{
		logger.warn("halting scanning agent  ... ");
		scanningAgent.halt();
		super.processInterrupt();
		}


	public void setListCache(String fileName)
		{ cacheFileForScan = fileName; }


	public void setCacheForScan(ListCache cache)
		{ cacheForScan = cache; }


	public void setCacheForScan(String fileName)
		{ cacheFileForScan = fileName; }


	public void setPattern(UriPattern pattern)
		{ this.pattern = pattern; }


	/**
	 * Returns null until createCacheAgent has run and set the scanning agent.
	 */
	public ListCache getListCache() throws IOException
		{
		if (scanningAgent != null)
			return scanningAgent.getListCache();
		else
			return null;
		}

	}
