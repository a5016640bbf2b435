/*
 * Lists what a URI pattern matches and records the results in a new ListCache. Initialization
 * checks that the pattern and its base URI are set, creates a list client for that URI, and builds
 * a cache header carrying the URI, pattern and configuration. The run attaches the listeners to
 * the cache, opens it, initializes the client and lists the base into the cache. Client, cache and
 * listeners are then released whatever the outcome. Halting stops the client, and cleanup deletes
 * the cache.
 */
package ncsa.tools.trebuchet.core.operations;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.IOperationListener;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.clients.ListClient;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

import org.apache.log4j.Logger;

public class Ls extends Operation {
    private static final Logger logger =
	Logger.getLogger( Ls.class );

    private UriPattern pattern;
    /**
     * Created in initializeInternal; null before that, which the read-only and cleanup methods
     * allow for.
     */
    private ListCache cache;
    private ListClient client;

    protected void initializeInternal( TrebuchetConfiguration config ) 
	throws InitializationException {
	configuration = config;
	if ( pattern == null ) {
	    throw new InitializationException("no pattern was set");
	}
	URI uri = pattern.getBase();
	if ( uri == null ) {
	    throw new InitializationException("no base uri set on "
					      + "pattern" );
	}
	try {
	    client =
		TrebuchetExtensionFactory.createListClient( uri );
	} catch ( Throwable t ) {
	    throw new InitializationException("problem creating "
					      + "list client", t );
	}
	CacheHeader head = new CacheHeader();
	head.setTargetUri( uri );
	head.setPattern( pattern );
	head.setConfiguration( config );
	// The operation-id value is passed to the cache together with the header.
	String opName = ( String ) config.getActualValue("operation-id");
	try {
	    cache = new ListCache(head, opName );
	} catch ( IOException e ) {
	    throw new InitializationException("could not create cache "
					      + "with header " + head, e );
	}
    }

    /**
     * Errors are logged and stored for getOperationError. The client and cache are closed and the
     * listeners removed either way.
     */
    protected void runInternal() {
	// Listeners are attached before the cache opens so they can receive its events.
	try {
	    addListeners( cache );
	    logger.debug( "calling open on " + cache.getCacheId() );
	    cache.open();
	    // The pattern is set on the client before client initialization.
	    client.setPattern( pattern );
	    // the client is initialized after the cache has been opened
	    client.initialize( configuration );
	    operationStarted();
	    client.list( pattern.getBase(), cache );
	    // Marking done and notifying listeners of the finish happen only when listing returns
	    // normally; after a failure, listeners get no finished call.
	    cache.markOperationDone();
	    operationFinished();
	} catch ( Throwable t ) {
	    logger.error( "error during list", t );
	    thrown = t;
	} finally {
	    try {
		client.close();
		logger.debug("calling close on " + cache.getCacheId() );
		cache.close();
	    } catch ( IOException e ) {
		logger.error( "error closing " + cache.getCacheId(), e );
	    }
	    // Runs after the close attempts, even if closing failed.
	    removeListeners( cache );
	}
    }

    protected String getClientTypeTag() {
	return "listClientType";
    }

    /**
     * Unlike the cache-based operations, this returns null instead of throwing when no cache
     * exists yet.
     */
    public OperationCache getReadOnlyCacheInstance()
	throws IOException {
	if ( cache == null ) {
	    return null;
	}
	return cache.getReadOnlyInstance();
    }

    /**
     * Does nothing if initialization never created a client.
     */
    public void haltInternal() {
	logger.warn( "halting client ..." );
	if ( client != null ) {
	    client.halt();
	}
    }

    /**
     * Removes the cache itself, not just in-memory state.
     */
    public void cleanup() throws IOException {
	if ( cache != null ) {
	    cache.delete();
	}
    }

    protected void operationStarted() {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    IOperationListener listener = ( IOperationListener ) i.next();
	    listener.operationStarted( cache.getCacheId() );
	}
    }

    protected void operationFinished() {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    IOperationListener listener = ( IOperationListener ) i.next();
	    listener.operationFinished( cache.getCacheId() );
	}
    }

    protected void addListeners( OperationCache cache ) {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    IOperationListener listener = ( IOperationListener ) i.next();
	    cache.addListener( listener );
	}
    }

    protected void removeListeners( OperationCache cache ) {
	if ( listeners == null ) {
	    return;
	}
	Iterator i = listeners.keySet().iterator();
	while ( i.hasNext() ) {
	    IOperationListener listener = ( IOperationListener ) i.next();
	    cache.removeListener( listener );
	}
    }

    /**
     * Fails on list errors, leaves out the base itself, keeps hidden entries and uses Unix
     * scanning.
     */
    public static TrebuchetConfiguration getDefaultConfiguration() {
	TrebuchetConfiguration config = new TrebuchetConfiguration();
	config.addBooleanProperty("list-fail-on-error", true );
	config.addBooleanProperty("list-include-self", false );
	config.addBooleanProperty("list-exclude-hidden", false );
	config.addBooleanProperty("list-unix-scan", true );
	return config;
    }


    public UriPattern getPattern() {
	return pattern;
    }

    public void setPattern( UriPattern pattern ) {
	this.pattern = pattern;
    }

    /**
     * Replaces any pattern set earlier with one built from just this URI.
     */
    public void setURI( URI uri ) {
	pattern = new UriPattern( uri );
    }
}
