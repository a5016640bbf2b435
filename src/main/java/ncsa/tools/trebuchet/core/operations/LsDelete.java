/*
 * Deletes a scanned directory tree in two configurable passes: files and links top-down, then
 * directories bottom-up after a reset. It uses the same flags and the same order as Delete. There
 * is nothing to verify about a target, and no postprocessing.
 */
package ncsa.tools.trebuchet.core.operations;

import java.net.URI;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.agents.submission.DeleteAgent;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class LsDelete extends ScannedInputOperation {
    private boolean forward;
    private boolean reverse;

    /**
     * Example: delete-only-non-dirs set to true gives reverse false, so directories are left in
     * place.
     */
    protected void configureCacheAgent() {
	// forward is default; that is, from top down
	forward = 
	    !configuration.hasMatch("delete-only-dirs", "true", false );
	// reverse bool shows if we do directories
	reverse = 
	    !configuration.hasMatch("delete-only-non-dirs", "true", false );
	logger.debug( "configureCacheAgent, forward: " + forward
		      + ", reverse: " + reverse );
    }

    protected void createSubmissionAgent() {
	submissionAgent = new DeleteAgent();
    }

    /**
     * A halt ends the current loop and also skips the directory pass, since its loop checks
     * isRunning first.
     */
    protected void consumeEntries() throws Throwable {
	if ( forward ) {
	    cacheAgent.setReverse( false );
	    cacheAgent.setTypes( new ResourceType[] {
		new ResourceType('-'), new ResourceType('l')
		} );
	    ( ( DeleteAgent ) submissionAgent ).setDeleteDirs( false );
	    while( isRunning() ) {
		ReverseLookupEntry entry = monitor.next();
		if ( entry == null ) {
		    break;
		}
		submissionAgent.submit( entry );
	    }
	}
	if ( reverse ) {
	    // directories go second, bottom-up
	    cacheAgent.setReverse( true );
	    cacheAgent.setTypes( new ResourceType[] {
		new ResourceType('d')
		} );
	    // Reset so the directory pass re-reads the input in reverse with only the 'd' type.
	    cacheAgent.reset();
	    ( ( DeleteAgent ) submissionAgent ).setDeleteDirs( true );
	    while( isRunning() ) {
		ReverseLookupEntry entry = monitor.next();
		if ( entry == null ) {
		    break;
		}
		submissionAgent.submit( entry );
	    }
	}
    }
    

    protected void postprocess() throws Throwable {
    }

    /**
     * A delete has no target, so there is nothing to check.
     */
    protected void verifyTarget() throws FatalErrorDuringOperationException {
    }

    protected String getClientTypeTag() {
	return "deleteClientType";
    }

    /**
     * Recursive listing is needed for the passes to reach nested entries.
     */
    public static TrebuchetConfiguration getDefaultConfiguration() {
	TrebuchetConfiguration config = Ls.getDefaultConfiguration();
	config.addBooleanProperty("delete-fail-on-error", true );
	config.addBooleanProperty("list-recursive", true );
	return config;
    }

    /**
     * Replaces the scan pattern with one rooted at this directory.
     */
    public void setDir( URI uri ) {
	pattern = new UriPattern( uri );
    }
}
