/*
 * Base for clients that act on one entry at a time. The setters supply the connection, entry and
 * callback, and initialize runs the subclass's initializeInternal, which sets the tmp flag and the
 * success and failure statuses. run, in subclasses, stores any error in thrown, and checkResult
 * rethrows it afterwards. Both run and halt report the entry id to the callback.
 */
package ncsa.tools.trebuchet.core.clients;

import java.net.URI;
import java.net.URISyntaxException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.IOperationMonitor;
import ncsa.tools.trebuchet.core.IRunnableClient;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

public abstract class SingleTargetClient implements IRunnableClient {

	protected static final Logger logger = Logger.getLogger(SingleTargetClient.class);
	
	//
	// connection === base to copy to
	//
	protected URI connection;
	
	protected ReverseLookupEntry entry;
	
	protected IOperationMonitor callback;
	
	//
	// parameters
	//
	protected boolean tmp;
	
	/**
	 * These statuses are filled by initializeInternal and stay null until initialize has run.
	 */
	protected Status successStatus;
	protected Status failureStatus;
	
	protected boolean running;
	protected Throwable thrown;
	
	@Override
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {
		
		if(configuration == null) {
			
			// A null configuration is rejected before the subclass sees it, so initializeInternal
			// may assume it is non-null.
			throw new InitializationException(this + ": configuration must not be null");
		}
		
		initializeInternal(configuration);
		
		running = false;
	}

	@Override
	public void halt() {
		
		logger.warn("halting " + this);
		
		// The flag is written under this object's lock so a thread that reads it while holding the
		// same lock sees the change.
		synchronized(this) {
			
			running = false;
		}
		
		// halt reports the entry as done to the callback, just as a finished run does.
		if(entry != null) {
			
			callback.done(entry.getEntryId());
		}
	}

	@Override
	public void close() {}

	@Override
	public void checkResult() throws Throwable {
		
		if(thrown != null) {
			
			// The stored Throwable is rethrown as is. Nothing is thrown when the last run
			// succeeded or run was never called.
			throw thrown;
		}
	}

	protected abstract void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException;
	protected abstract String getNormalizedPath() throws URISyntaxException;

	/**
	 * @return the entry
	 */
	public ReverseLookupEntry getEntry() {
		return entry;
	}

	/**
	 * @param entry the entry to set
	 */
	public void setEntry(ReverseLookupEntry entry) {
		
		this.entry = entry;
	}

	/**
	 * @return the failureStatus
	 */
	public Status getFailureStatus() {
		return failureStatus;
	}

	/**
	 * @return the successStatus
	 */
	public Status getSuccessStatus() {
		return successStatus;
	}


	/**
	 * @param callback the callback to set
	 */
	public void setCallback(IOperationMonitor callback) {
		this.callback = callback;
	}

	/**
	 * @return the connection
	 */
	public URI getConnection() {
		return connection;
	}

	/**
	 * @param connection the connection to set
	 */
	public void setConnection(URI connection) {
		this.connection = connection;
	}
}
