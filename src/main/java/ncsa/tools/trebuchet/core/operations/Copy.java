/*
 * Copies the entries of a copy cache through a CopyAgent, reading the cache top-down, and rejects
 * list caches. After the copy, postprocess may run a Delete operation on the same cache, once for
 * temporary directories and once for source directories, as the header and configuration require.
 * Two static factories give the default settings for ordinary copies and for resource copies.
 */
package ncsa.tools.trebuchet.core.operations;

import java.io.File;

import ncsa.tools.trebuchet.core.agents.submission.CopyAgent;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class Copy extends CacheBasedOperation {
    protected void configureCacheAgent() {
	// Forward order gives parents before children, so directories exist before their contents are
	// copied.
	cacheAgent.setReverse( false );
    }

    protected void createSubmissionAgent() {
	// Called from initialization after setupCacheAgent, so cache is already set here.
	submissionAgent = new CopyAgent( cache.getCacheFile() );
    }

    protected String getClientTypeTag() {
	return "copyClientType";
    }

    /**
     * Overridden only to refuse a list cache path.
     */
    public void setListCache( String listCache ) {
	throw new IllegalArgumentException("cannot run Copy operation "
					   + "with listCache; use LsCopy "
					   + "instead" );
    }

    protected void postprocess() throws Throwable {
	// if this is only copying/deleting non-dirs, we are done
	if ( configuration.hasMatch( "delete-only-non-dirs", "true",
				     false ) ) {
	    return;
	}
	// Example: a header with a tmp dir and copy-delete-src true leads to two delete passes, the
	// first with delete-tmp true and the second with delete-tmp false.
	CacheBasedOperation deleteOp = null;
	try {
	    CacheHeader head = cache.getHeader();
	    boolean deleteTmp = head.getTmpDir() != null;
	    boolean deleteSrc = 
		configuration.hasMatch( "copy-delete-src", "true", false );
	    logger.debug( "copy postprocessing: "
			  + ( deleteTmp || deleteSrc ) );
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
	    // One Delete object shares this cache and is re-initialized for each pass with the updated
	    // configuration; the added properties stay set on this operation's configuration.
	    deleteOp = new Delete();
	    deleteOp.setCache( cache );
	    if ( deleteTmp ) {
		logger.debug( "deleting tmp dirs" );
		configuration.addBooleanProperty("delete-tmp",true);
		deleteOp.initialize( configuration );
		deleteOp.run();
		// Errors from a delete run are read back here and rethrown so that they stop the
		// postprocess.
		Throwable t = deleteOp.getOperationError();
		if ( t != null ) {
		    throw t;
		}
		// in case we do deleteSrc
		cache.open();
		// remove top tmp dir as well
		File dirFile = new File( cache.getHeader().getTmpDir() );
		// Removes the top tmp directory itself; java.io.File.delete removes a directory only when
		// it is empty.
		dirFile.delete();
	    }
	    if ( deleteSrc ) {
		// the delete operation closed the cache, so reopen it
		cache.open();
		logger.debug( "deleting src dirs" );
		configuration.addBooleanProperty("delete-tmp",false);
		deleteOp.initialize( configuration );
		deleteOp.run();
		Throwable t = deleteOp.getOperationError();
		if ( t != null ) {
		    throw t;
		}
	    }
	    // leave the cache open, it is closed later
	    cache.open();
	} catch ( Throwable t ) {
	    // Any failure here, including a rethrown delete error, becomes a
	    // FatalErrorDuringOperationException, which runInternal then stores.
	    throw new FatalErrorDuringOperationException("postprocess", t );
	}
    }
    
    /**
     * Overwrites existing targets and fails on mkdir or delete errors.
     */
    public static TrebuchetConfiguration getDefaultConfiguration() {
	TrebuchetConfiguration config = new TrebuchetConfiguration();
	config.addBooleanProperty("copy-overwrite", true );
	config.addBooleanProperty("mkdir-fail-on-error", true );
	config.addBooleanProperty("delete-fail-on-error", true );
	return config;
    }

    /**
     * Variant for resources: keeps existing targets and turns on sequential duplicates instead.
     */
    public static TrebuchetConfiguration getDefaultConfigurationForResource() {
	TrebuchetConfiguration config = new TrebuchetConfiguration();
	config.addBooleanProperty("copy-overwrite", false );
	config.addBooleanProperty("copy-sequential-duplicates", true );
	config.addBooleanProperty("mkdir-fail-on-error", true );
	return config;
    }
}
