package ncsa.tools.trebuchet.core.clients;

import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.Trebuchet;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Copies one CopyEntry on a pool thread. An entry with a tmp path goes in two stages, source to
 * tmp (tmp is true) and then tmp to target. Subclasses copy paths[0] to paths[1] in copy(), and
 * may set result.
 */
public abstract class CopyClient extends SingleTargetClient {

	protected URI sourceConnection;
	
	protected String[] paths;
	
	protected Status result;
	
	//
	// parameters
	//
	protected boolean overwrite;
	protected boolean sequentialDuplicates;
	protected boolean randomDuplicates;
	protected int retry;
	protected long chunkSize;
	
	/**
	 * The scheme's own options are read by initializeInternal, through super.initialize.
	 */
	@Override
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {
		
		overwrite = configuration.hasMatch("copy-overwrite", "true", true);
		sequentialDuplicates = configuration.hasMatch("copy-sequential-duplicates", "true", false);
		randomDuplicates = configuration.hasMatch("copy-random-duplicates", "true", false);
		Number n = (Number)configuration.getActualValue("copy-retry");
		retry = n == null ? 0 : n.intValue();
		n = (Number)configuration.getActualValue("copy-update-chunk-size");
		chunkSize = n == null ? 0 : n.longValue();
		
		super.initialize(configuration);
	}
	
	/**
	 * The started status is written first. An existing target is overwritten, duplicated or
	 * refused; an existing directory receives the source under its own name. Failures are
	 * logged and recorded, and retried while attempts are left. The entry is requeued after a
	 * completed first stage or a retried failure, and done otherwise.
	 */
	public void run() {
		
		CopyEntry ce = (CopyEntry)entry;
		String tmpPath = ce.getNormalizedTmpPath();
		tmp = tmpPath != null && !ce.getStatus().isTmpStatus();
		result = tmp ? Status.TMP_COPY_COMPLETED : Status.COPY_COMPLETED;
		Throwable failure = null;
		
		synchronized(this) {
			
			running = true;
		}
		
		try {
			
			ce.setStatus(tmp ? Status.TMP_COPY_STARTED : Status.COPY_STARTED);
			callback.update(ce);
			
			paths = new String[] {tmp || tmpPath == null ? ce.getNormalizedSrcPath() : tmpPath, getNormalizedPath()};
			if(isDirectory(paths[1])) {
				
				paths[1] = paths[1] + "/" + PathUtils.getURIName(paths[0]);
			}
			
			if(!tmp && !overwrite && exists(paths[1])) {
				
				if(!sequentialDuplicates && !randomDuplicates) {
					
					throw new IOException(paths[1] + " exists; cannot overwrite or duplicate");
				}
				
				int tag = 0;
				if(sequentialDuplicates) {
					
					while(exists(PathUtils.duplicateName(paths[1], tag))) {
						
						tag++;
					}
				} else {
					
					tag = Trebuchet.random.nextInt(Integer.MAX_VALUE);
				}
				ce.setDuplicateTag(tag);
				paths[1] = PathUtils.duplicateName(paths[1], tag);
			}
			
			copy();
		} catch(Throwable t) {
			
			failure = t;
		}
		
		boolean requeue = Status.TMP_COPY_COMPLETED.equals(result);
		synchronized(this) {
			
			if(!running) {
				
				result = tmp ? Status.TMP_COPY_INTERRUPTED : Status.COPY_INTERRUPTED;
				requeue = false;
			} else if(failure != null) {
				
				logger.error("copy failed: " + ce.toShortString(), failure);
				result = tmp ? Status.TMP_COPY_FAILED : Status.COPY_FAILED;
				requeue = ce.getAttempts() < retry;
				if(requeue) {
					
					ce.setAttempts(ce.getAttempts() + 1);
				}
			}
		}
		
		ce.setStatus(result);
		try {
			
			callback.update(ce);
		} catch(Throwable t) {
			
			logger.error("could not update " + ce.toShortString(), t);
		}
		
		if(requeue) {
			
			callback.requeue(ce.getEntryId());
		} else {
			
			callback.done(ce.getEntryId());
		}
	}
	
	/**
	 * The target of the current stage: the tmp path in the first of two stages, else the target.
	 */
	protected String getNormalizedPath() {
		
		CopyEntry ce = (CopyEntry)entry;
		return tmp ? ce.getNormalizedTmpPath() : ce.getNormalizedTgtPath();
	}
	
	protected abstract void copy() throws Throwable;
	
	protected abstract boolean exists(String path) throws Throwable;
	
	protected abstract boolean isDirectory(String path) throws Throwable;
	
	/**
	 * @param sourceConnection the uri to copy from
	 */
	public void setSourceConnection(URI sourceConnection) {
		this.sourceConnection = sourceConnection;
	}
	
	/**
	 * @param targetConnection the uri to copy to
	 */
	public void setTargetConnection(URI targetConnection) {
		this.connection = targetConnection;
	}
}
