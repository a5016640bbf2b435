/*
 * Deletes entries through one delete client rooted at a base URI taken from the header, with the
 * per-entry flow run by SingleClientAgent.submit. clientSetup reads the delete flags, checks that
 * directory deletion has either a pattern or a mode that does not need one, then picks the base
 * and builds the client. When setDeleteDirs(true) is in effect and not every empty directory is
 * being deleted, entryQualifies filters entries by matching their base-relative path against the
 * pattern. In that all-empty-dirs directory mode, continueOnError ignores every error.
 */
package ncsa.tools.trebuchet.core.agents.submission;

import java.net.URI;
import java.net.URISyntaxException;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.common.util.UriUtils;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;
import ncsa.tools.trebuchet.core.util.TrebuchetScanner;

public class DeleteAgent extends SingleClientAgent {

	/**
	 * True when every empty directory is to be removed, either by configuration or because
	 * delete-tmp forces it.
	 */
	private boolean allEmptyDirs;
	private boolean tmp;
	private boolean deleteDirs;
	private UriPattern pattern;
	private URI base;
	
	protected void clientSetup() throws InitializationException {
		
		logger.debug("calling client setup");
		
		failOnError = configuration.hasMatch("delete-fail-on-error", "true", false);		
		allEmptyDirs = configuration.hasMatch("delete-all-empty-dirs", "true", false);
		tmp = configuration.hasMatch("delete-tmp", "true", false);
		
		// Deleting the tmp tree removes all of its empty directories, so it never needs a pattern.
		if (tmp) {
			allEmptyDirs = true;
		}
		
		// set up delete pattern used to filter deletions
		pattern = header.getPattern();
		// Without a pattern, initialization only goes on when all empty directories are deleted or
		// delete-only-non-dirs is set.
		if (!allEmptyDirs && pattern == null && configuration != null 
				&& !configuration.hasMatch("delete-only-non-dirs", "true", false)) {
			throw new InitializationException("cannot delete directories without setting pattern on operation");
		}
		
		base = null;
		// The tmp dir is the base for delete-tmp, otherwise the source base, and the target is the
		// fallback when the chosen one is missing.
		if (configuration.hasMatch("delete-tmp", "true", false)) {
			base = header.getTmpDir();
		} else {
			base = header.getSourceBaseUri();
		}
		if (base == null) {
			base = header.getTargetUri();
		}
		
		if (base == null) {
			throw new InitializationException("no base uri set on pattern");
		}
		
		try {
			client = TrebuchetExtensionFactory.createDeleteClient(base);
		} catch (Throwable t) {
			throw new InitializationException("problem creating delete client", t);
		}
		client.setCallback(callback);
		
		logger.debug("calling client initialize on " + client);
		client.initialize(configuration);
	}

	@Override
	/**
	 * error management for calls to submit a delete. when deleting all empty
	 * directories, errors are always ignored.
	 */
	protected boolean continueOnError(Throwable t) {
		if (deleteDirs && allEmptyDirs) {
			return true;
		} 
		// Outside the all-empty-dirs directory case, delete-fail-on-error alone decides whether
		// submission stops.
		logger.error("continueOnError", t);
		return !failOnError;
	}
	
	@Override
	protected boolean entryQualifies(ReverseLookupEntry entry) throws Throwable {
		// Returning false here makes SingleClientAgent.submit report the entry done without
		// running the delete client.
		if (deleteDirs && !allEmptyDirs) {
			if (!TrebuchetScanner.matches(getRelativePath(entry), true, pattern, true)) {
				return false;
			}
		}
		return true;
	}
		
	/**
	 * delete clients are expected to deal with uri's relative to a base
	 */
	private String getRelativePath(ReverseLookupEntry entry) throws URISyntaxException {
		
		if (entry == null) {
			return null;
		}
		
		String relativePath = null;
		
		if (entry instanceof ListEntry) {
			relativePath = ((ListEntry) entry).getRelativePath().toString();
		}
		
		else if (entry instanceof CopyEntry) {
			String uriPath = null;
			// The path is taken from the same tree as base, tmp or source, so the relativized
			// result matches the client's base.
			if (tmp) {
				uriPath = ((CopyEntry) entry).getNormalizedTmpPath();
			} else {
				uriPath = ((CopyEntry) entry).getNormalizedSrcPath();
			}
			URI uri = UriUtils.getUri(base, uriPath);
			relativePath = PathUtils.getRelativePath(base, uri, true);
		}
			
		// Entry types other than ListEntry and CopyEntry give a null path.
		return relativePath;		
	}

	public void setDeleteDirs(boolean deleteDirs) {
		this.deleteDirs = deleteDirs;
	}
}
