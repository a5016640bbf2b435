package ncsa.tools.trebuchet.core.clients;

import java.net.URISyntaxException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Deletes the path of one entry. Which path depends on the entry type and on the delete-tmp
 * setting, which also picks the statuses reported.
 */
public abstract class DeleteClient extends SingleTargetClient {

	
	/**
	 * As in the mkdir client: the failure of this entry goes to thrown, and the callback is
	 * notified whenever an entry is set.
	 */
	public void run() {
		
		thrown = null;
		try {
			
			String path = getNormalizedPath();
			if(path != null) {
				
				delete(path);
				
				logger.debug("deleted path: " + path);
			}
		} catch(Throwable t) {
			
			thrown = t;
		}
		
		if(entry != null) {
			
			callback.done(entry.getEntryId());
		}
	}

	@Override
	protected void initializeInternal(TrebuchetConfiguration configuration) throws InitializationException {

		tmp = configuration.hasMatch("delete-tmp", "true", false);
		
		if(tmp) {
			
			successStatus = Status.TMP_DELETED;
			failureStatus = Status.TMP_DELETE_FAILED;
		} else {
			
			successStatus = Status.DELETED;
			failureStatus = Status.DELETE_FAILED;
		}
	}
	
	/**
	 * A ListEntry resolves against connection. A CopyEntry uses its tmp path with delete-tmp,
	 * else its source path. A null entry or any other type gives null.
	 */
	protected String getNormalizedPath() throws URISyntaxException {
		
		if(entry == null) {
			
			return null;
		}
		
		String path = null;
		if(entry instanceof ListEntry) {
			
			path = PathUtils.getNormalizedPath(PathUtils.concatenate(connection, ((ListEntry)entry).getRelativePath().toString()));
		} else if(entry instanceof CopyEntry) {
			
			if(tmp) {
				
				path = ((CopyEntry)entry).getNormalizedTmpPath();
			} else {
				
				path = ((CopyEntry)entry).getNormalizedSrcPath();
			}
		}
		
		return path;
	}

	protected abstract void delete(String path) throws Throwable;
}
