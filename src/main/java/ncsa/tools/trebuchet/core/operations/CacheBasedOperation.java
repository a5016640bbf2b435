/*
 * Runs an operation that drains entries from a cache and hands each one to a submission agent.
 * Initialization creates the monitor and the cache agent, checks that some cache source exists,
 * wires the monitor to the cache agent, and then builds the submission agent. Running opens the
 * cache agent and feeds entries from the monitor to the submission agent until none remain or the
 * operation is halted. It then calls the subclass postprocess and marks the cache done unless
 * interrupted. The monitor object doubles as the lock for the running and interrupted flags, which
 * haltInternal changes from outside the run.
 */
package ncsa.tools.trebuchet.core.operations;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.ICacheBasedOperation;
import ncsa.tools.trebuchet.core.IOperationListener;
import ncsa.tools.trebuchet.core.agents.cache.CacheAgent;
import ncsa.tools.trebuchet.core.agents.cache.StaticInputAgent;
import ncsa.tools.trebuchet.core.agents.submission.SubmissionAgent;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.monitors.BlockingMonitor;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * Subclasses decide the cache agent's read order, which submission agent is used and what happens
 * after all entries are consumed.
 */
public abstract class CacheBasedOperation extends Operation
implements ICacheBasedOperation {
    protected static final Logger logger=
	Logger.getLogger(CacheBasedOperation.class);

    /**
     * Either given through setCache or, if still null after the cache agent is initialized, taken
     * from that agent.
     */
    protected OperationCache cache;
    protected String listCacheFile;
    protected String copyCacheFile;
    protected BlockingMonitor monitor;
    protected CacheAgent cacheAgent;
    protected SubmissionAgent submissionAgent;

    /**
     * Both flags are read and written only while holding the monitor, so a halt and the run's own
     * checks see consistent values.
     */
    protected boolean running;
    protected boolean interrupted;

    /**
     * The order is required: the cache may only be known after the cache agent is set up,
     * validation must follow that, and the submission agent needs the cache header and the monitor
     * as its callback.
     */
    protected void initializeInternal( TrebuchetConfiguration config )
	throws InitializationException {
	configuration = config;
	monitor = new BlockingMonitor();
	setupCacheAgent();
	validateCache();
	monitor.setAgent( cacheAgent );
	configureSubmissionAgent();
    }

    protected void runInternal() {
	// The flag must be true before consumeEntries, whose loop stops as soon as it reads false.
	setRunning( true );
	addListeners();

	operationStarted();
	try {
	    cacheAgent.open();
	    consumeEntries();
	    postprocess();
	    // Holding the lock means a halt cannot set interrupted between this check and markAsDone,
	    // so a halted run is never marked done.
	    synchronized( monitor ) {
		logger.debug("MARKING DONE");
		if ( !interrupted ) {
		    cacheAgent.markAsDone();
		} 
	    }
	} catch ( Throwable t ) {
	    thrown = t;
	    synchronized( monitor ) {
		if ( !interrupted ) {
		    logger.error( "operation error", t );
		} else {
		    logger.warn( "operation interrupted: "
				 + t.getMessage() );
		}
	    }
	}
	// Reached on success and on failure, so the agents are always closed and the listeners always
	// detached.
	operationFinished();
	removeListeners();
	setRunning( false );
    }

    /**
     * Clearing running under the lock makes the consume loop exit at its next isRunning check;
     * processInterrupt runs while still holding the lock.
     */
    public void haltInternal() {
	synchronized( monitor ) {
	    running = false;
	    interrupted = true;
	    processInterrupt();
	}
    }

    public void cleanup() {
	if ( cacheAgent != null ) {
	    cacheAgent.cleanup();
	}
    }

    /**
     * The copy opens the same file as the live cache and keeps its kind: a ListCache yields a
     * ListCache, anything else a CopyCache.
     */
    public OperationCache getReadOnlyCacheInstance() 
	throws IOException {
	if ( cache == null ) {
	    throw new IOException("cannot get read-only instance "
				  + "before parent cache has been created");
	}
	File f = cache.getCacheFile();
	if ( cache instanceof ListCache ) {
	    return new ListCache( f, true );
	}
	return new CopyCache( f, true );
    }

    public File getCacheFile() throws IOException {
	if ( cache == null ) {
	    throw new IOException("cannot get file: cache was null");
	}
	return cache.getCacheFile();
    }
    
    public void storeConfiguration( TrebuchetConfiguration config )
	throws IOException {
	if ( cache == null ) {
	    throw new IOException("cannot store configuration: "
				  + "cache is null");
	}
	cache.storeConfiguration( config );
    }

    protected abstract void configureCacheAgent();
    protected abstract void createSubmissionAgent();
    protected abstract void postprocess() throws Throwable;

    /**
     * Default agent reads from the given cache or, when that is null, from the list cache file
     * path.
     */
    protected CacheAgent createCacheAgent() {
	StaticInputAgent agent = new StaticInputAgent();
	agent.setCache( cache );
	agent.setListCacheFile( listCacheFile );
	return agent;
    }

    /**
     * A null from the monitor means the input is exhausted; the loop also ends early once a halt
     * clears running.
     */
    protected void consumeEntries() throws Throwable {
	while( isRunning() ) {
	    ReverseLookupEntry entry = monitor.next();
	    if ( entry == null ) {
		break;
	    }
	    submissionAgent.submit( entry );
	}
    }

    protected void processInterrupt() {
	logger.warn( "halting submission agent ... " );
	submissionAgent.halt();
	logger.warn( "closing cache agent ... " );
	cacheAgent.close();
    }

    protected void addListeners() {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    cacheAgent.addListener( ( IOperationListener ) i.next() );
	}
    }

    protected void removeListeners() {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    cacheAgent.removeListener( ( IOperationListener ) i.next() );
	}
    }

    /**
     * Relies on cache being non-null, which setupCacheAgent ensures after initialization.
     */
    protected void operationStarted() {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    IOperationListener l = ( IOperationListener ) i.next();
	    l.operationStarted( cache.getCacheId() );
	}
    }

    /**
     * Listeners are notified before the agents are closed.
     */
    protected void operationFinished() {
	if ( listeners != null ) {
	    Iterator i = listeners.keySet().iterator();
	    while ( i.hasNext() ) {
		IOperationListener l = ( IOperationListener ) i.next();
		l.operationFinished( cache.getCacheId() );
	    }
	}
	cacheAgent.close();
	submissionAgent.close();
    }


    protected void setRunning( boolean flag ) {
	synchronized( monitor ) {
	    running = flag;
	}
    }

    protected boolean isRunning() {
	synchronized( monitor ) {
	    return running;
	}
    }

    /**
     * The copy cache path and the ignore-success-status flag are set before the subclass hook and
     * before initialize, so both can see them.
     */
    private void setupCacheAgent() throws InitializationException {
	cacheAgent = createCacheAgent();
	cacheAgent.setCopyCacheFile( copyCacheFile );
	boolean ignoreSuccessStatus = configuration.hasMatch("ignore-success-status",
							     "true", false );
	cacheAgent.setIgnoreSuccessStatus( ignoreSuccessStatus );
	configureCacheAgent();
	cacheAgent.initialize( configuration );
	if ( cache == null ) {
	    cache = cacheAgent.getCache();
	}
    }

    /**
     * The cache is closed right after the header is read, so it is not left open between
     * initialization and the run.
     */
    private void configureSubmissionAgent() throws InitializationException {
	createSubmissionAgent();
	// the cache is opened only to read its header for the submission agent
	try {
	    logger.debug( "calling open on " + cache.getCacheId() );
	    cache.open();
	    submissionAgent.setHeader( cache.getHeader() );
	    logger.debug( "calling close on " + cache.getCacheId() );
	    cache.close();
	    submissionAgent.setCallback( monitor );
	    logger.debug( "initializing " + submissionAgent );
	    submissionAgent.initialize( configuration );
	} catch ( IOException e ) {
	    throw new InitializationException( "configureSubmissionAgent", e );
	}
    }

    /**
     * Fails only when all three sources are absent; one of them is enough.
     */
    private void validateCache() throws InitializationException {
	if ( cache == null && listCacheFile == null 
	     && copyCacheFile == null ) {
	    throw new InitializationException( "no cache or cache file path set" );
	}
    }


    public void setCache( OperationCache cache ) {
	this.cache = cache;
    }

    public void setListCache( String listCacheFile ) {
	this.listCacheFile = listCacheFile;
    }

    public void setCopyCache( String copyCacheFile ) {
	this.copyCacheFile = copyCacheFile;
    }
}
