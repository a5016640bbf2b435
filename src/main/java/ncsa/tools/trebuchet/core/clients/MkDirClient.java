/*
 * Creates one directory for the entry assigned to this client. run resolves a path from the entry
 * and passes it to the subclass's makeEntryDir. Any failure is stored for checkResult instead of
 * escaping run. The callback learns the entry is done whether the directory was made or not.
 */
package ncsa.tools.trebuchet.core.clients;

import java.net.URISyntaxException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public abstract class MkDirClient extends SingleTargetClient {

	
	public void run() {
		// Clearing the previous error means checkResult reports only this run's outcome when the
		// client is reused.
		thrown = null;
		try {
			
			//
			// get the path to make
			//		
			String path = getNormalizedPath();
			if(path != null) {
				makeEntryDir(path);
			
				logger.debug("made path: " + path);
			}
		} catch(Throwable t) {
			
			// Any Throwable, including one from makeEntryDir, is kept for checkResult rather than
			// thrown out of run.
			thrown = t;
		} 
		
		if(entry != null) {
			
			// This is reached on success, on failure and when no path was found, so a callback
			// must be set whenever an entry is.
			callback.done(entry.getEntryId());
		}
	}

	@Override
	protected void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException {

		// The mkdir-tmp key defaults to false, so the target path is used unless it is set to
		// true.
		tmp = configuration.hasMatch("mkdir-tmp", "true", false);
		
		successStatus = Status.CREATED;
		failureStatus = Status.CREATE_FAILED;
	}
	
	protected String getNormalizedPath() throws URISyntaxException {
		
		if(entry == null) {
			
			return null;
		}
		
		String path = null;
		// A ListEntry path is the connection joined with its relative path. A CopyEntry gives its
		// tmp or target path. Any other entry type yields null, so run skips the directory step
		// but still reports done.
		if(entry instanceof ListEntry) {
			
			path = PathUtils.getNormalizedPath(PathUtils.concatenate(connection, ((ListEntry)entry).getRelativePath().toString()));
		} else if(entry instanceof CopyEntry) {
			
			if(tmp) {
				
				path = ((CopyEntry)entry).getNormalizedTmpPath();
			} else {
				
				path = ((CopyEntry)entry).getNormalizedTgtPath();
			}
		}
		
		return path;
	}

	protected abstract void makeEntryDir(String path) throws Throwable;
}
