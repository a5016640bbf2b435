package ncsa.tools.trebuchet.core.converters;

import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.SystemUtils;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * Converts list entries on a background thread, and only once each file is ready or has been
 * staged. The thread polls the list cache through its own handle.
 */
public abstract class StagingConverter extends ListToCopyConverter implements Runnable {

	protected static Logger logger = Logger.getLogger(StagingConverter.class);
	
	protected TrebuchetConfiguration configuration;
	
	protected Thread stager;
	
	protected ListCache readWrite;
	
	protected boolean failOnError;
	protected boolean interrupted;
	
	/**
	 * -1 means no limit and 0 means never wait. Any other value caps, in milliseconds, the time
	 * since the thread started.
	 */
	protected long MAX_WAIT;
	
	protected long START_TIME;
	
	//
	// the length of time to wait for an entry while nothing has been staged yet
	//
	protected long LATENCY_TIMEOUT = 60000;
	
	/**
	 * Sleep between polls once at least one entry has been converted.
	 */
	protected long POLLING_TIMEOUT = 5000;
	
	protected int count;

	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {
		
		super.initialize(configuration);
		
		failOnError = configuration.hasMatch("list-fail-on-error", "true", false);
		
		Long time = (Long)configuration.getActualValue("list-stage-max-time");
		
		if(time == null) {
			
			MAX_WAIT = -1;
		} else {
			
			MAX_WAIT = time.longValue();
		}
		
		Long latency = (Long)configuration.getActualValue("list-stage-latency");
		if(latency != null) {
			
			LATENCY_TIMEOUT = latency.longValue();
		}
		
		Long polling = (Long)configuration.getActualValue("list-stage-polling");
		if(polling != null) {
			
			POLLING_TIMEOUT = polling.longValue();
		}
		
		this.configuration = configuration;
	}

	/**
	 * starts the staging thread if it is not yet running
	 */
	public void processCopyCacheEntry(ListEntry entry, ListCache cache) throws Throwable {

		logger.debug("processCopyCacheEntry " + entry);
		
		if(stager == null) {

			logger.debug("starting stager on " + entry);
			
			startStager(cache);
		}
	}
	
	/**
	 * opens a separate handle on the list cache and starts the staging thread
	 */
	private void startStager(ListCache cache) throws Throwable {
		
		// A separate handle, so the thread's read position is independent of the caller's.
		readWrite = new ListCache(cache.getCacheFile(), false);
		
		interrupted = false;
		
		stager = new Thread(this);
		stager.start();
	}
	
	/**
	 * Errors end up in runtimeError, and the cache handle is closed on every exit path.
	 */
	public void run() {
		
		try {
			
			readWrite.open();
			
			// Requires the list header to carry a pattern.
			URI base = readWrite.getHeader().getPattern().getBase();
			setClient(base);
			
			boolean stage = true;
			START_TIME = System.currentTimeMillis();
			
			//
			// exit when the total of all entries have been processed or, if there are no entries,
			// if all entries have been processed (vacuously true)
			//
			while(stage) {
				
				//
				// check to see if the thread has been interrupted -- this is better than halting
				// because it allows the current file to finish up and the streams and sessions associated
				// with that thread to be cleaned up
				//
				synchronized(this) {

					if(interrupted) {
						
						break;
					}
				}
				
				ListEntry entry = (ListEntry)readWrite.getNextEntry();
				
				CacheHeader header = readWrite.getHeader();
				
				//
				// stop once the scan is complete and every entry has been processed
				//
				stage = !(entry == null &&
						header.getStatus().equals(Status.SCAN_COMPLETE) &&
						count >= header.getCacheSize());
				if(!stage) {
					
					break;
				}
				
				//
				// if there is no file available, sleep a defined period of time -- if this thread
				// should keep going (based on max wait): then reset to the beginning of the cache
				//
				if(entry == null) {
					
					long total = System.currentTimeMillis() - START_TIME;
					
					if(!slept(total)) {
						
						if(failOnError) {
							
							throw new FatalErrorDuringOperationException("staging exceeded max allotted time: " + MAX_WAIT);
						} else {
							
							break;
						}
					}
					
					// A rescan starts from the beginning, so entries not yet ready get another
					// try. Entries already processed are skipped.
					readWrite.reset();
					continue;
				}

				//
				// skip over processed entries
				//
				if(Status.PROCESSED.equals(entry.getStatus())) {
					
					continue;
				}
				
				//
				// directories are converted directly; files are converted once
				// they are ready or have been staged
				//
				ResourceType type = entry.getType();
				boolean isDir = type.isDirectory();
				
				// stage is attempted only when the entry is not already ready. An entry that is
				// neither ready nor staged is left as it is and retried on the next pass.
				if(isDir || (isReady(entry) || stage(base, entry))) {
					
					
					super.processCopyCacheEntry(entry, readWrite);
					count++;
					continue;
				}
			}

		} catch(Throwable t) {
			
			logger.error("STAGING CONVERTER ...", t);
			
			//
			// store the throwable so that the controller doesn't believe the operation was successful
			//
			runtimeError = t;
		}
		
		try {
			
			readWrite.close();
		} catch(IOException e) {
			
			//
			// continue: nothing to do
			//
		}
	}
	
	@Override
	public void waitUntilFinished() {
		
		logger.debug("WAITING FOR CONVERTER: JOINING ON STAGING THREAD " + stager);
		SystemUtils.join(stager);
		
		logger.debug("STAGING THREAD JOIN RETURNED");
	}

	@Override
	public void interrupt() {

		synchronized(this) {
			
			interrupted = true;
		}
	}
	
	protected abstract boolean isReady(ListEntry entry) throws Throwable;

	protected abstract boolean stage(URI base, ListEntry entry) throws Throwable;

	protected abstract void setClient(URI base) throws Throwable;
	
	/*-------------------------------------------------------------------------*
	 * private methods
	 *-------------------------------------------------------------------------*/
	
	/*
	 * returns true if the wait methods should be called again or false if
	 * not
	 */
	private boolean slept(long total) {
		
		if(MAX_WAIT == 0L) {
			
			return false;
		}
		
		if(MAX_WAIT < 0 || total < MAX_WAIT) {
			
			try {
				
				if(count > 0) {

					Thread.sleep(POLLING_TIMEOUT);
				} else {
					
					Thread.sleep(LATENCY_TIMEOUT);
				}
			} catch(InterruptedException ie) {}
		} else {
			
			return false;
		}
		
		return true;
	}
}
