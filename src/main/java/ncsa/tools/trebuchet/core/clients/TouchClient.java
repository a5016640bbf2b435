/*
 * Either creates or updates the timestamp of one path taken from the assigned entry. The
 * touch-create setting decides whether run calls create or touch, and which success and failure
 * statuses apply. Other settings choose the tmp, source or target path of a CopyEntry. Errors are
 * kept for checkResult, and the callback is told the entry is done either way.
 */
package ncsa.tools.trebuchet.core.clients;

import java.net.URISyntaxException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public abstract class TouchClient extends SingleTargetClient {

	
	protected boolean createParent;
	
	protected boolean create;
	
	protected Long timestamp;
    
    private boolean source;
	
	@Override
	public void run() {
		thrown = null;
		try {
			
			//
			// get the path to touch or create
			//			
			String path = getNormalizedPath();
			
			if(path != null) {
				
				// The create flag, fixed at initialize, picks which subclass method receives the
				// path.
				if(create) {
					
					create(path);
				} else {
					
					touch(path);
				}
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

		tmp = configuration.hasMatch("touch-tmp", "true", false);
		create = configuration.hasMatch("touch-create", "true", false);
		// Unlike the other flags, touch-make-parent defaults to true.
		createParent = configuration.hasMatch("touch-make-parent", "true", true);
        source = configuration.hasMatch("touch-source", "true", false);
		
		// The value is null when the key is absent, and the cast requires the stored value to be a
		// Long.
		timestamp = (Long)configuration.getActualValue("touch-timestamp");
		
		if(create) {
			
			successStatus = Status.CREATED;
			failureStatus = Status.CREATE_FAILED;
		} else {
			
			successStatus = Status.UPDATED;
			failureStatus = Status.UPDATE_FAILED;
		}
	}
	
	protected String getNormalizedPath() throws URISyntaxException {
		
		if(entry == null) {
			
			return null;
		}
		
		String path = null;
		if(entry instanceof ListEntry) {
			
			path = PathUtils.getNormalizedPath(PathUtils.concatenate(connection, ((ListEntry)entry).getRelativePath().toString()));
		} else if(entry instanceof CopyEntry) {
			
			// tmp takes precedence over source. With both set, the tmp path is used; with neither,
			// the target path is used.
			if(tmp) {
				
				path = ((CopyEntry)entry).getNormalizedTmpPath();
			} else if(source){
				
                path = ((CopyEntry)entry).getNormalizedSrcPath();
            } else {

                path = ((CopyEntry)entry).getNormalizedTgtPath();
            }
		}
		
		return path;
	}

	protected abstract void create(String path) throws Throwable;

	protected abstract void touch(String path) throws Throwable;
}
