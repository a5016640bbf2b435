package ncsa.tools.trebuchet.core.agents.submission;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.clients.MkDirClient;
import ncsa.tools.trebuchet.core.clients.VerifyClient;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.data.TargetData;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.util.CopyClientPool;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

/**
 * Copies each entry from the source to the target. When the header has a tmp dir, the copy runs in
 * two stages, first source to tmp and then tmp to target, each stage with its own pool.
 */
public class CopyAgent extends SubmissionAgent {

	/* clients for carrying out operations */
	private VerifyClient verifyClient;
	private MkDirClient mkDirClient;
	private MkDirClient tmpMkDirClient;
	private CopyClientPool tmpTargetPool;
	private CopyClientPool targetPool;
	
	/* used when the skip empty dirs option is invoked - only the parent
	 * directories of the objects being copied are made. the copy cache
	 * allows the submission agent to iterate over the objects looking
	 * for the parents that match.
	 */
	private File copyCacheFile;
	private URI target;
	private boolean skipEmptyDirs;
	private String currentParent;
	private CopyCache parents;
	/**
	 * Stays false until the first directory entry is submitted. Until then maybeHasNewParent
	 * returns null, so no parent mkdir is made for files that come before any directory.
	 */
	private boolean foundFirstDir;
	
	public CopyAgent(File copyCacheFile) {
		this.copyCacheFile = copyCacheFile;
		foundFirstDir = false;
	}
	
	/**
	 * The main entry point. submit is called with an entry, which is either
	 * skipped, made as a directory, or handed to one of the copy pools.
	 */
	public void submit(ReverseLookupEntry entry) throws FatalErrorDuringOperationException {

		try {

			// A wrong entry type is always fatal. It is rethrown unchanged below and never reaches
			// continueOnError.
			if (!(entry instanceof CopyEntry)) {
				throw new FatalErrorDuringOperationException("don't know how to copy using "
						+ entry);
			}
	
			CopyEntry copyEntry = (CopyEntry) entry;
			
			// An entry that does not qualify is reported done without any operation being run.
			if (!entryQualifies(entry)) {
				callback.done(entry.getEntryId());
				return;
			}
				
			if (copyEntry.getType().isDirectory()) {
								
				// once you start finding directories, don't create a parent
				// when its a parent of an existing dir (otherwise empty dirs get created)
				foundFirstDir = true;
								
				// mkdir now if you aren't doing empty dir skip
				if (!skipEmptyDirs) {
					handleMkdir(copyEntry);
				}
				
				// report the entry as done
				callback.done(copyEntry.getEntryId());
				
			} else {

				// when skipping empty dirs, make the parent of this object if it is new
				if (skipEmptyDirs) {
					CopyEntry newParentEntry = maybeHasNewParent(copyEntry);
					logger.debug("skip empty dirs: new parent " + newParentEntry);
					if (newParentEntry != null) {
						handleMkdir(newParentEntry);
					}
				}
								
				// handle copying now, do different copy pools for different targets
				if (copyEntry.getNormalizedTmpPath() != null) {
					// With a tmp dir, an entry already in a tmp status has reached the tmp dir, so
					// it goes to targetPool (tmp to target). Otherwise it goes to tmpTargetPool
					// for the first stage.
					if (copyEntry.getStatus().isTmpStatus()) {
						targetPool.submit(copyEntry);
					} else {
						tmpTargetPool.submit(copyEntry);
					}
				} else {
					targetPool.submit(copyEntry);
				}
			}
		
		} catch (FatalErrorDuringOperationException e) {
			// Rethrown as is, so it is neither wrapped again nor swallowed by continueOnError.
			throw e;
		} catch (Throwable e) {
			if (continueOnError(e)) {
				logger.error("submit", e);
				callback.done(entry.getEntryId());
			} else {
				throw new FatalErrorDuringOperationException(e);
			}
		}
	}

	/**
	 * cleanup after a successful run of the agent
	 */
	public void close() {
		if (verifyClient != null) {
			verifyClient.close();
		}
		if (mkDirClient != null) {
			mkDirClient.close();
		}
		if (tmpMkDirClient != null) {
			tmpMkDirClient.close();
		}
		if (tmpTargetPool != null) {
			tmpTargetPool.close();
		}
		if (targetPool != null) {
			targetPool.close();
		}
		if (parents != null) {
			try {
				parents.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}
	
	/**
	 * halt all clients and pools
	 */
	public void halt() {
		logger.warn("halting clients ... ");

		if (mkDirClient != null) {
			mkDirClient.halt();
		}
		
		if (tmpMkDirClient != null) {
			tmpMkDirClient.halt();
		}
		
		if (tmpTargetPool != null) {
			tmpTargetPool.halt();
		}
		
		if (targetPool != null) {
			targetPool.halt();
		}
		
		logger.warn("clients halted ... ");

	}
	
	/**
	 * checks whether the target exists, whether its parent exists, and whether
	 * the target is a directory.
	 * @param data .. result data from the verify call
	 */
	public void verifyTarget(TargetData data) throws URISyntaxException {
		
		// does the destination exist?
		data.setExists(verifyClient.exists(target));
		
		// does the parent directory exist?
		if (!data.getExists()) {
			// The parent is checked only when the target is missing, because an existing target
			// implies an existing parent.
			data.setParentExists(verifyClient.exists(PathUtils.getParent(target)));
		} else {
			data.setParentExists(true);
		}
		data.setDirectory(verifyClient.isDirectory(target));		
	}
	
	/**
	 * rules for determining what copies, devices and sockets cannot be moved or copied
	 * also careful about the symlink rules, it is okay to move or copy symlinks locally
	 */
	protected boolean entryQualifies(ReverseLookupEntry entry) throws Throwable {

		ResourceType type = entry.getType();
		
		// determine relationship between source and target
		URI [] uriPair = targetPool.getUriPair();
		// This looks at targetPool's pair, which with a tmp dir is tmp to target, not source to
		// target.
		boolean sameResources = "file".equals(uriPair[0].getScheme()) && "file".equals(uriPair[1].getScheme());

		boolean qualifies = true;
		
		// A symlink qualifies only when both ends use the file scheme. Devices and sockets never
		// qualify.
		if (type.isSymlink() && !sameResources) {
			qualifies = false;
		}
		
		if (type.isDevice() || type.isSocket()) {
			qualifies = false;
		}
		
		return qualifies;
	}

	/**
	 * continue after an error unless configured to fail on error
	 */
	protected boolean continueOnError(Throwable t) {
		return !failOnError;
	}
	
	/**
	 * set up the clients: a verify client, a mkdir client and a copy pool for the
	 * target, and when a tmp dir is set, a mkdir client and a copy pool for the tmp dir.
	 */
	protected void clientSetup() throws InitializationException {

		// This agent reads no copy-specific key. It fails on error when either the mkdir or the
		// delete fail-on-error option is true.
		failOnError = configuration.hasMatch("mkdir-fail-on-error", "true", false) ||
		   configuration.hasMatch("delete-fail-on-error", "true", false);
		
		skipEmptyDirs = configuration.hasMatch("copy-skip-empty-dirs", "true", false);
		
		// open the copy cache if skipping is required
		if (skipEmptyDirs) {
			try {
				// The cache is opened only when skipping empty dirs. Otherwise parents stays null
				// and close skips it.
				parents = new CopyCache(copyCacheFile, true);
				parents.open();
			} catch (Throwable e) {
				throw new InitializationException(e);
			}
		}
		
		try {
			URI sourceBaseUri = header.getSourceBaseUri();
			URI tmpDir = header.getTmpDir();
			target = header.getTargetUri();
			
			verifyClient = TrebuchetExtensionFactory.createVerifyingClient(target);
			verifyClient.initialize(configuration);
			
			mkDirClient = TrebuchetExtensionFactory.createMkDirClient(target);
			mkDirClient.setCallback(callback);
			mkDirClient.initialize(configuration);
			
			if (tmpDir != null) {
				tmpMkDirClient = TrebuchetExtensionFactory.createMkDirClient(tmpDir);
				tmpMkDirClient.setCallback(callback);
				// mkdir-tmp is present only while the tmp mkdir client initializes. It is then
				// removed from the shared configuration, so the pools set up after it never see
				// it.
				configuration.addBooleanProperty("mkdir-tmp", true);
				tmpMkDirClient.initialize(configuration);
				configuration.removeProperty("mkdir-tmp");
				
				tmpTargetPool = new CopyClientPool(sourceBaseUri, tmpDir);
				tmpTargetPool.setCallback(callback);
				tmpTargetPool.initialize(configuration);

				// In tmp mode targetPool reads from the tmp dir, not from the source base.
				targetPool = new CopyClientPool(tmpDir, target);
				targetPool.setCallback(callback);
				targetPool.initialize(configuration);

			} else {
				targetPool = new CopyClientPool(sourceBaseUri, target);
				targetPool.setCallback(callback);
				targetPool.initialize(configuration);
			}
			
		} catch (Throwable t) {
			throw new InitializationException("copy agent client setup", t);
		}
	}
		
	/**
	 * submit an mkdir to create the directory of an object being moved
	 */
	private void handleMkdir(CopyEntry copyEntry) throws Throwable {
		
		// if setup on tmp submit to tmp mkdir 
		if (copyEntry.getNormalizedTmpPath() != null) {
			// This assumes a tmp dir was configured whenever the entry has a tmp path. Without
			// one, tmpMkDirClient is null.
			tmpMkDirClient.setEntry(copyEntry);
			tmpMkDirClient.run();
			tmpMkDirClient.checkResult();
			copyEntry.setStatus(tmpMkDirClient.getSuccessStatus());
		}
		
		// mkdir target
		mkDirClient.setEntry(copyEntry);
		mkDirClient.run();
		mkDirClient.checkResult();
		// This overwrites the tmp mkdir status, so the callback only ever sees the target mkdir
		// status.
		copyEntry.setStatus(mkDirClient.getSuccessStatus());
		
		// update overall callback
		callback.update(copyEntry);
	}
	
	/**
	 * used when the empty dir flag is set - determine if the current parent of the
	 * object being submitted has changed.
	 */
	private CopyEntry maybeHasNewParent(CopyEntry copyEntry) throws Throwable {
		
		if (!foundFirstDir) {
			return null;
		}
		
		// For example, a target path a/b/c.txt gives the parent a/b. Consecutive files under a/b
		// skip the cache lookup.
		String newParent = PathUtils.getURIParent(copyEntry.getNormalizedTgtPath());
		if (currentParent != null) {
			if (newParent.equals(currentParent)) {
				return null;
			}
		}
			
		CopyEntry copyParent = null;
		
		// Reads the cache forward only, skipping non-directories, until it reaches a directory
		// whose target path equals newParent. Parents must therefore appear in the cache in the
		// same order the files are submitted. Running out of entries raises IllegalStateException,
		// which submit hands to continueOnError.
		do {
			copyParent = (CopyEntry) parents.getNextEntry();
			if (copyParent == null) {
				throw new IllegalStateException("no more directories, cannot find " + newParent);
			}
			if (!copyParent.getType().isDirectory()) {
				continue;
			}
			currentParent = copyParent.getNormalizedTgtPath();
		} while (!newParent.equals(currentParent));
		
		return copyParent;
	}
}
