package ncsa.tools.trebuchet.core.converters;

import java.io.IOException;
import java.net.URI;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.common.util.UriUtils;
import ncsa.tools.trebuchet.core.cache.CopyCache;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.CopyEntry;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.data.Status;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

import org.apache.log4j.Logger;

/**
 * Turns list-cache entries into copy-cache entries. It derives source, target and tmp paths from
 * bases read from the copy cache header.
 */
public class ListToCopyConverter {

	private static Logger logger = Logger.getLogger(ListToCopyConverter.class);
	
	//
	// cache to be written to
	//
	private CopyCache cache;
	
	private boolean flatten = false;
	private boolean allowPatternDuplicates = false;
	private boolean tgtIsDir = false;
	private boolean tgtExists = false;
    
	private boolean srcIsPattern = false;
	private int fileCount;
	
	private URI targetBase;
	private URI sourceBase;
	private URI tmpBase;

	protected Throwable runtimeError;
	
	/**
	 * setCopyCache must be called first. fileCount restarts at zero. The copy cache is positioned
	 * at its end so new entries are appended after existing ones. Any failure is wrapped in
	 * InitializationException.
	 */
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {

		fileCount = 0;
		
		if(cache == null) {

			throw new InitializationException("copyCacheFile was null: cannot initialize");
		}
		
		try {
			
			logger.debug("calling open on " + cache.getCacheId());
			
			cache.open();
			
			CacheHeader header = cache.getHeader();
			if(header == null) {
				
				throw new InitializationException("cache header was null");
			}
	
			cache.resetToEnd();
			logger.debug("copy cache, " + cache + ", reset to end");

			this.sourceBase = header.getSourceBaseUri();
			
            tmpBase = header.getTmpDir();
            
            targetBase = header.getTargetUri();
		} catch(Throwable t) {
			
			throw new InitializationException(t);
		}
	}
	
	/** 
	 * convert the list cache to copy cache
	 *
	 * NB: this method will block until it is finished with all of the files in the list cache
	 * 
	 * @param cache the cache to convert
	 * @throws Throwable if there is a problem
	 */
	public void convert(ListCache cache) throws Throwable {
		
		if(cache == null) {
			
			return;
		}
		
		logger.debug("calling open on " + cache.getCacheId());
		
		cache.open();
		UriPattern pattern = cache.getHeader().getPattern();
		
		if(pattern != null) {
			
			this.sourceBase = pattern.getBase();

            processBase(pattern);
            
            if(pattern.patternIsFile()) {

                return;
            }
		}
		
		while(true) {
			
			ListEntry entry = (ListEntry)cache.getNextEntry();
			
			if(entry == null) {
				
				logger.debug("returning from convert " + cache.getCacheId());
				
				return;
			}
			
			// Each entry read is reset to UNPROCESSED before conversion, so earlier statuses from
			// the list are not carried over.
			entry.setStatus(Status.UNPROCESSED);
			
			processCopyCacheEntry(entry, cache);
		}
	}
	
	/**
	 * synchronizes the list cache with the copy cache: the two are connected
	 * by tags -- the list cache is the input
	 * 
	 * @param listCache the list cache to synchronize with
	 * @throws Throwable if an error occurred
	 */
	public void synchronizeCaches(ListCache listCache) throws Throwable {
		
		if(listCache == null) {
			
			return;
		}
		
		if(cache == null) {
			
			throw new IllegalStateException("no copy cache set");
		}
		
		String listTag = listCache.getCacheFile().getName();
		String copyTag = cache.getCacheFile().getName();
		
		// The tag is the file name from the first underscore onward.
		listTag = listTag.substring(listTag.indexOf("_"));
		if(!copyTag.endsWith(listTag)) {
			
			throw new IllegalStateException("cannot synchronize caches: tags do not match: ListCache" + listTag + ", " + copyTag);
		}
		
		listCache.open();
		cache.open();
		
		//
		// if the list cache is less than the copy cache, they cannot 
		// be synchronized: the list cache is the input; if a copy cache is
		// already written beyond the end of the list cache size, then serious
		// problems will result
		//
		int listSize = listCache.getHeader().getCacheSize();
		int copySize = cache.getHeader().getCacheSize();
		
		// processBase made the first copy entry for a directory or file base, without a list
		// entry; entries converted later go under its target. Without it, processBase runs now.
		UriPattern pattern = listCache.getHeader().getPattern();
		CopyEntry base = null;
		if(copySize > 0 && (pattern.patternIsDirectory() || pattern.patternIsFile())) {
			
			base = (CopyEntry)cache.getNextEntry();
			copySize--;
		}
		
		// A copy cache longer than its list input cannot be resumed, because appending would
		// misalign the two.
		if(listSize < copySize) {
			
			throw new IllegalStateException("caches cannot be synchronized: " + listCache.getCacheId() + ", size " + listSize +
					" less than " + cache.getCacheId() + ", size " + copySize);
		}
		
		//
		// new copy entries are appended to the end of the copy cache
		//
		cache.resetToEnd();
		if(base == null) {
			
			processBase(pattern);
		} else {
			
			targetBase = UriUtils.getUri(targetBase, base.getNormalizedTgtPath());
			tmpBase = (tmpBase == null) ? null : UriUtils.getUri(tmpBase, base.getNormalizedTmpPath());
		}

		//
		// mark the list entry at the copy cache size as processed, then
		// convert the remaining unprocessed list entries
		//
		if(copySize > 0) {
			
			listCache.resetToNthEntry(copySize);
			
			ListEntry entry = (ListEntry)listCache.getNextEntry();
			if(entry.getStatus().equals(Status.UNPROCESSED)) {
				
				listCache.update(entry.getEntryId(), Status.PROCESSED);
			}
		}
			
			// Only UNPROCESSED entries are converted. Reaching the end of the list early stops the
			// loop.
			for(int i = copySize; i < listSize; i++) {
				
				ListEntry entry = (ListEntry)listCache.getNextEntry();
				
				if(entry == null) {
					
					break;
				}
				
				if(entry.getStatus().equals(Status.UNPROCESSED)) {
					
					processCopyCacheEntry(entry, listCache);
				}
			}
	}
	
	/**
	 * Decides between three cases: a single file, a whole directory, or a wildcard pattern. Each
	 * case sets state that later conversions depend on.
	 */
	public void processBase(UriPattern pattern) throws Throwable {

		boolean patternIsDir = pattern.patternIsDirectory();
		boolean patternIsFile = pattern.patternIsFile();

		logger.debug("pattern, " + pattern + ", is file " + patternIsFile);
		
		if(patternIsFile) {
			
			//
			// the base is a file, add the file copy entry -- 
			// and not a directory to create
			//
			addFileEntry(pattern.getBase());
		} else {
			
			logger.debug("pattern, " + pattern + ", is dir " + patternIsDir);

            if(patternIsDir) {
				
				// Copying a directory onto an existing plain file is fatal.
				if(tgtExists && !tgtIsDir) {
					
					throw new FatalErrorDuringOperationException("trying to copy a directory to a file: " + pattern.getBase() + ", " + targetBase);
				}
                
                addDirectoryEntry(pattern);
			} else {
				
				// srcIsPattern changes target naming in convert. A resource base is rebuilt from
				// scheme, host and port with no path.
				srcIsPattern = true;

                if(UriUtils.isResource(sourceBase)) {
					
					sourceBase = UriUtils.getUri(sourceBase.getScheme(), sourceBase.getHost(),sourceBase.getPort(), null);
				}
			}
		}
	}
	
	/**
	 * process the list entry into a copy cache entry. This copy cache entry can either be a
	 * directory to create or a source file to copy.
	 */
	public void processCopyCacheEntry(ListEntry entry, ListCache cache) throws Throwable {
		
		if(this.cache == null) {
			
			throw new IllegalStateException("no copy cache set");
		}
		
		if(entry == null) {
			
			return;
		}
		
		CopyEntry result = convert(entry);
		if(result != null) {
				
			boolean isDir = result.getType().isDirectory();
			
			if(!isDir) {
				
				fileCount++;
			}
			
			if(srcIsPattern && !tgtIsDir) {
				
				if(isDir) {
					
					return;
				} else if(fileCount > 1 && !allowPatternDuplicates) {
					
					throw new FatalErrorDuringOperationException("copy of pattern to a non-existent target; " +
							"more than one source file: " + entry.getRelativePath() + " to " + targetBase);					
				}
			}
			
			this.cache.addEntry(result);
			
			logger.debug("add entry to copy cache: " + result.toShortString() + ", count: " + fileCount);
		}
		
		cache.update(entry.getEntryId(), Status.PROCESSED);
	}

	/**
	 * Returns null for directories when flattening. For the relative path a/b/c.txt, the target is
	 * targetBase/a/b/c.txt by default, targetBase/c.txt when flattening, and targetBase itself for
	 * a pattern copied to a non-directory. The tmp path follows the same rule under tmpBase.
	 */
	public CopyEntry convert(ListEntry listEntry) throws Throwable {
		
		logger.debug("converting " + listEntry.toString());
		
		ResourceType type = listEntry.getType();
		boolean isDir = type.isDirectory();
		
		if(flatten && isDir) {
			
			return null;
		}
		
		CopyEntry entry = new CopyEntry();
		
		entry.setType(listEntry.getType());
		
		//
		// set the copy entry based on the list entry
		//
		entry.setStatus(listEntry.getStatus());
		entry.setSourceSize(listEntry.getSize());
		entry.setModified(listEntry.getTimestamp().getTimestamp());
		
		//
		// can be either a directory representation, a file, or a symlink
		//
		RelativeUriPath relPath = listEntry.getRelativePath();
		
		//
		// the resolved path is the target of the symlink, if any
		//
		String sympath = relPath.getResolvedPath();
		boolean hasSymlinkParent = relPath.hasSymlinkParent();
		
		String sourcePath = null;
		
		//
		// the source path is only set when no parent is a symlink
		//
		if(!hasSymlinkParent) {
			
			logger.debug("sourceBase: " + sourceBase);
			
			if(sourceBase != null) {
			
				sourcePath = PathUtils.getNormalizedPath(PathUtils.concatenate(sourceBase, relPath.toString()));
				
				entry.setNormalizedSrcPath(sourcePath);
			}
		}
		
		// A symlink target is recorded only for non-directories.
		if(sympath != null && !isDir) {
	
			entry.setNormalizedSymlink(sympath);
		}
		
		String extension = null;
		String targetPath = null;
        String tmpPath = null;
        
        if(srcIsPattern && !tgtIsDir) {
        	
        	extension = "";
        } else if(flatten) {
			
			extension = relPath.getName();
		} else {
			
			extension = relPath.toString();
		}
		
		if(targetBase != null) {
			
			targetPath = PathUtils.getNormalizedPath(PathUtils.concatenate(targetBase, extension));
		
			entry.setNormalizedTgtPath(targetPath);
		}
		
		if(tmpBase != null) {
			
			tmpPath = PathUtils.getNormalizedPath(PathUtils.concatenate(tmpBase, extension));
	
			entry.setNormalizedTmpPath(tmpPath);
		}
		
		logger.debug("converted to: " + entry.toShortString());
		
		return entry;
	}	
	
	/**
	 * this should be overridden in subclasses that have threads
	 */
	public void waitUntilFinished() {}
	
	/**
	 * allows a thread to be interrupted
	 */
	public void interrupt() {}

	public void close() throws IOException {
		
		if(cache != null) {
			
			logger.debug("calling close on " + cache.getCacheId());
			cache.close();
		}
	}
	
	/*-----------------------------------------------------------------------
	 * Private Methods
	 *-----------------------------------------------------------------------*/
	
	/**
	 * adds a file entry based on the base uri
	 * 
	 * @param base the base uri of the endpoint
	 * @return replicated file entry
	 * @throws Throwable if there is an error during the process
	 */
	private ListEntry addFileEntry(URI base) throws Throwable {

		ListEntry entry = new ListEntry();
		entry.setType(new ResourceType('-'));
		
		RelativeUriPath relPath = new RelativeUriPath();
		String relative = PathUtils.getRelativePath(base, sourceBase);
		
		String dir = PathUtils.getURIParent(relative);
		String name = PathUtils.getURIName(relative);
		
		relPath.setRelativeDir(dir);
		relPath.setName(name);
		entry.setRelativePath(relPath);

		CopyEntry cEntry = new CopyEntry();
		cEntry.setType(entry.getType());
		
		cEntry.setStatus(entry.getStatus());
		cEntry.setSourceSize(entry.getSize());
		cEntry.setModified(entry.getTimestamp().getTimestamp());

		String sPath = PathUtils.getNormalizedPath(PathUtils.concatenate(sourceBase, relative));
		
		cEntry.setNormalizedSrcPath(sPath);

		//
		// a directory target gets the source file name appended
		//
		String fileName = "";
		if(tgtIsDir) {
			
			fileName = PathUtils.getName(base);
		}

		//
		// make sure we don't lose the target name ...
		//
        URI targetPath = PathUtils.concatenate(targetBase, fileName);
		
		cEntry.setNormalizedTgtPath(PathUtils.getNormalizedPath(targetPath));
		
		if(tmpBase != null) {
			
			URI tmpUri = PathUtils.concatenate(tmpBase, fileName);
			
			cEntry.setNormalizedTmpPath(PathUtils.getNormalizedPath(tmpUri));
		}
		
		cache.addEntry(cEntry);
		
		fileCount++;

		return entry;
	}

	/**
	 * adds an entry to create the target directory for a directory source
	 * 
	 * @param base the source pattern
	 * @throws Throwable if there is an error during the process
	 */
	private void addDirectoryEntry(UriPattern base) throws Throwable {

		//
		// the entry type is a directory, with status unprocessed
		//
		CopyEntry cEntry = new CopyEntry();
		cEntry.setType(new ResourceType('d'));
		cEntry.setStatus(Status.UNPROCESSED);

		//
		// the source is the source base itself
		//
		cEntry.setNormalizedSrcPath(PathUtils.getNormalizedPath(sourceBase));
		
		//
		// if the target is a directory, then we need to name the file -- based on the
		// target and the file name from the source; this is used as the file name both
		// in the target and if necessary, the tmp path
		//
		String name = "";
		
		if(tgtIsDir) {
			
			name = PathUtils.getName(sourceBase);
		}
		URI path = PathUtils.concatenate(targetBase, name);
		
		// targetBase and tmpBase are replaced here, so every later entry from convert lands under
		// the new directory. For source /data/run1 and directory target /out, targetBase becomes
		// /out/run1. Calling this twice would nest the name again.
		targetBase = path;
		String targetPath = PathUtils.getNormalizedPath(targetBase);
		cEntry.setNormalizedTgtPath(targetPath);
		
		if(tmpBase != null) {
			
			tmpBase = PathUtils.concatenate(tmpBase, name);
			
			String tmpPath = PathUtils.getNormalizedPath(tmpBase);
			cEntry.setNormalizedTmpPath(tmpPath);
		}
		
		cache.addEntry(cEntry);
	}
	
	public void setCopyCache(CopyCache copyCache) {

		this.cache = copyCache;
	}
	
	public void setFlatten(boolean flatten) {
		
		this.flatten = flatten;
	}
	
	public void setTgtIsDir(boolean tgtIsDir) {
		
		this.tgtIsDir = tgtIsDir;
	}
	
	public void setTgtExists(boolean tgtExists) {
		
		this.tgtExists = tgtExists;
	}
	
	public void setAllowPatternDuplicates(boolean allowPatternDuplicates) {

		this.allowPatternDuplicates = allowPatternDuplicates;
	}

	public Throwable getRuntimeError() {
		
		return runtimeError;
	}
}
