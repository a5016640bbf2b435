/*
 * Copies a scanned source directory to a target URI. The cache agent is taken as a scanning agent,
 * given the target and told to read top-down, and a CopyAgent performs the copies. verifyTarget
 * checks what the target is and records whether it is a directory and whether it exists.
 * postprocess runs the same tmp and source delete passes as Copy, but lets a
 * ClosedChannelException pass through unwrapped.
 */
package ncsa.tools.trebuchet.core.operations;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.agents.cache.ScannedInputAgent;
import ncsa.tools.trebuchet.core.agents.submission.CopyAgent;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.TargetData;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class LsCopy extends ScannedInputOperation {
    private URI target;    
    private ScannedInputAgent scanningAgent;

    protected void configureCacheAgent() {
	// Cast fails with ClassCastException unless the cache agent really is a ScannedInputAgent.
	scanningAgent = ( ScannedInputAgent ) cacheAgent;
	scanningAgent.setTarget( target );
	scanningAgent.setReverse( false );
    }

    protected void createSubmissionAgent() {
	submissionAgent = new CopyAgent( cache.getCacheFile() );
    }

    protected String getClientTypeTag() {
	return "copyClientType";
    }

    /**
     * The duplicate options count as allowed if either the sequential or the random one is set.
     */
    protected void verifyTarget() throws FatalErrorDuringOperationException {
	boolean overwriteOk = 
	    configuration.hasMatch( "copy-overwrite", "true", true );
	boolean dupOk = 
	    ( configuration.hasMatch( "copy-sequential-duplicates", "true", 
				      false )
	      ||
	      configuration.hasMatch( "copy-random-duplicates", "true",
				      false ) );
	CopyAgent copyAgent = ( CopyAgent ) submissionAgent;
	TargetData d = new TargetData();
	try {
	    copyAgent.verifyTarget( d );
	} catch ( URISyntaxException e ) {
	    throw new FatalErrorDuringOperationException("verifyTarget", e );
	}
	// Cases: an existing or missing file target needs overwrite or duplicates enabled; a directory
	// target is accepted when it exists or when only its parent exists, and it fails otherwise.
	if ( !d.getDirectory() ) {
	    // a file target is only allowed if overwriting or
	    // duplicating is enabled
	    if ( !( overwriteOk || dupOk ) ) {
		throw new FatalErrorDuringOperationException( target + " is file, "
							      + "cannot overwrite or duplicate" );
	    }
	    scanningAgent.setTargetIsDir( false );
	    scanningAgent.setTargetExists( d.getExists() );
	} else {
	    // directory target
	    scanningAgent.setTargetIsDir( true );
	    if ( !d.getExists() ) {
		// verify if target exists, otherwise parent
		if ( !d.getParentExists() ) {
		    throw new FatalErrorDuringOperationException( target + ": parent "
								  + "does not exist" );
		} else {
		    scanningAgent.setTargetExists( false );
		}
	    } else {
		scanningAgent.setTargetExists( true );
	    }
	}
    }

    protected void postprocess() throws Throwable {
	// if this is only copying/deleting non-dirs, we are done
	if ( configuration.hasMatch( "delete-only-non-dirs", "true",
				     false ) ) {
	    return;
	}
	// The tmp pass, the source pass and the reopen steps behave as in Copy.postprocess.
	CacheBasedOperation deleteOp = null;
	try {
	    CacheHeader head = cache.getHeader();
	    boolean deleteTmp = head.getTmpDir() != null;
	    boolean deleteSrc = 
		configuration.hasMatch( "copy-delete-src", "true", false );
	    if ( !( deleteTmp || deleteSrc ) ) {
		return;
	    }
	    // otherwise, delete
	    // but note that there are two conditions: deleting tmp
	    // and deleting src
	    configuration.addBooleanProperty( "delete-only-dirs", true );
	    // ignore the success status recorded by the copy
	    configuration.addBooleanProperty( "ignore-success-status",
					      true );
	    deleteOp = new Delete();
	    deleteOp.setCache( cache );
	    if ( deleteTmp ) {
		logger.debug( "deleting tmp dirs" );
		configuration.addBooleanProperty("delete-tmp",true);
		deleteOp.initialize( configuration );
		deleteOp.run();
		Throwable t = deleteOp.getOperationError();
		if ( t != null ) {
		    throw t;
		}
		// in case we do deleteSrc
		cache.open();
		// remove top tmp dir as well
		File dirFile = new File( cache.getHeader().getTmpDir() );
		dirFile.delete();
	    }
	    if ( deleteSrc ) {
		logger.debug( "deleting src dirs ..." );
		cache.open();
		configuration.addBooleanProperty( "delete-tmp",
						  false );
		deleteOp.initialize( configuration );
		deleteOp.run();
		Throwable t = deleteOp.getOperationError();
		if ( t != null ) {
		    throw t;
		}
	    }
	    // leave the cache open, it is closed later
	    cache.open();
	} catch ( ClosedChannelException e ) {
	    logger.warn( "operation interrupted... " );
	    throw e;
	} catch ( Throwable t ) {
	    throw new FatalErrorDuringOperationException("postprocess", t );
	}
    }
    
    /**
     * Builds on the list defaults, adds the copy settings and makes the listing recursive.
     */
    public static TrebuchetConfiguration getDefaultConfiguration() {
	TrebuchetConfiguration config = Ls.getDefaultConfiguration();
	config.addBooleanProperty("copy-overwrite", true );
	config.addBooleanProperty("mkdir-fail-on-error", true );
	config.addBooleanProperty("delete-fail-on-error", true );
	config.addBooleanProperty("list-recursive", true );
	return config;
    }

    /**
     * Source directory becomes the pattern that is scanned.
     */
    public void setSourceDir( URI uri ) {
 	pattern = new UriPattern( uri );
    }

    public void setTarget( URI uri ) {
	target = uri;
    }
}
