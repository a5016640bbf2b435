/*
 * Deletes the entries of a cache in up to two passes. Files and links go first, top-down, then
 * directories go bottom-up after the cache agent is reset, so each directory is already emptied
 * when it is removed. Two configuration flags decide which passes run.
 */
package ncsa.tools.trebuchet.core.operations;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.trebuchet.core.agents.submission.DeleteAgent;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class Delete extends CacheBasedOperation {
    /**
     * Set in configureCacheAgent: forward enables the file and link pass, reverse enables the
     * directory pass.
     */
    private boolean forward;
    private boolean reverse;

    /**
     * Example: delete-only-dirs set to true gives forward false, so only directories are deleted,
     * which is what the copy postprocess asks for; with neither flag set, both passes run.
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
     * Replaces the single pass of the parent class; a halt ends either loop and also skips the
     * remaining pass.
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
	    // Resetting makes the cache agent read again from the start with the new order and types.
	    cacheAgent.reset();
	    logger.debug( "consumeEntries, resetting cache agent" );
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

    protected String getClientTypeTag() {
	return "deleteClientType";
    }

    /**
     * Makes a delete failure fatal.
     */
    public static TrebuchetConfiguration getDefaultConfiguration() {
	TrebuchetConfiguration config = new TrebuchetConfiguration();
	config.addBooleanProperty("delete-fail-on-error", true );
	return config;
    }
}
