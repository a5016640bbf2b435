package ncsa.tools.trebuchet.core.clients;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ncsa.tools.common.Stoppable;
import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.common.util.PathUtils;
import ncsa.tools.trebuchet.core.IClient;
import ncsa.tools.trebuchet.core.IListParser;
import ncsa.tools.trebuchet.core.cache.ListCache;
import ncsa.tools.trebuchet.core.converters.ListToCopyConverter;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ListEntry;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.TrebuchetScanner;

import org.apache.log4j.Logger;

/**
 * Lists a base into a ListCache, breadth first. The cache itself is the queue of directories still
 * to list, so a scan that was cut short can go on in the same cache.
 */
public abstract class ListClient implements IClient, Stoppable {

	protected static final Logger logger = Logger.getLogger(ListClient.class);
	
	protected URI connection;
	
	protected UriPattern pattern;
	
	protected ListToCopyConverter converter;
	
	protected IListParser parser;
	
	//
	// parameters
	//
	protected boolean recursive;
	protected boolean excludeHidden;
	protected boolean includeSelf;
	protected boolean failOnError;
	protected boolean processSymlinks;
	
	protected volatile boolean halted;
	
	/**
	 * Id of the next entry getNext looks at.
	 */
	private long next;
	
	/**
	 * initializeInternal runs last, so it may override the options read here.
	 */
	public void initialize(TrebuchetConfiguration config) throws InitializationException {
		
		recursive = config.hasMatch("list-recursive", "true", false);
		excludeHidden = config.hasMatch("list-exclude-hidden", "true", false);
		includeSelf = config.hasMatch("list-include-self", "true", false);
		failOnError = config.hasMatch("list-fail-on-error", "true", false);
		processSymlinks = config.hasMatch("list-process-symlinks", "true", false);
		
		setParser();
		initializeInternal(config);
	}
	
	/**
	 * Lists the base, then each directory getNext hands out, and marks the scan complete unless
	 * halted. A cache that already has entries holds a scan that was cut short: its recapture
	 * excludes are added to the pattern, the base is listed again only at header depth 0, and the
	 * directories are taken again from the first entry at the header's depth - 1.
	 */
	public void list(URI base, ListCache cache) throws Throwable {
		
		if(!validate(base)) {
			
			throw new IllegalArgumentException(this + " cannot list " + base);
		}
		
		CacheHeader header = cache.getHeader();
		int depth = header.getCurrentDepth();
		if(header.getCacheSize() > 0) {
			
			List excludes = new ArrayList(Arrays.asList(cache.getRecaptureExcludes()));
			if(pattern.getExcludes() != null) {
				
				excludes.addAll(Arrays.asList(pattern.getExcludes()));
			}
			pattern.setExcludes((String[])excludes.toArray(new String[0]));
			
			// getRecaptureExcludes leaves the cache closed
			cache.open();
		}
		
		cache.reset();
		next = cache.currentEntry();
		ListEntry le;
		while((le = (ListEntry)cache.getEntry(next)) != null && le.getDepth().intValue() < depth - 1) {
			
			next += le.length();
		}
		cache.resetToEnd();
		
		if(depth == 0) {
			
			shallowList(base, new RelativeUriPath(), cache);
		}
		
		while(recursive && !halted && (le = getNext(cache)) != null) {
			
			cache.scanningDirectory(le.getEntryId());
			shallowList(PathUtils.concatenate(base, le.getRelativePath().toString()), le.getRelativePath(), cache);
		}
		
		if(!halted) {
			
			cache.markScanCompleted();
		}
	}
	
	public void halt() {
		
		logger.warn("halting " + this);
		halted = true;
	}
	
	public void close() {}
	
	/**
	 * Reads the entries by id from where the listing began and returns the next directory, never
	 * the "." entry; null when none is left for now.
	 */
	protected ListEntry getNext(ListCache cache) throws IOException {
		
		ListEntry le;
		while((le = (ListEntry)cache.getEntry(next)) != null) {
			
			next += le.length();
			if(le.getType().isDirectory() && !".".equals(le.getRelativePath().getName())) {
				
				return le;
			}
		}
		
		return null;
	}
	
	/**
	 * Null entries, entries the pattern refuses and non-directories outside its constraints are
	 * skipped; the rest are added and handed to the converter, if any.
	 */
	protected void maybeAdd(ListEntry le, ListCache cache) throws Throwable {
		
		if(le == null) {
			
			return;
		}
		
		boolean dir = le.getType().isDirectory();
		if(!TrebuchetScanner.matches(le.getRelativePath().toString(), dir, pattern)
				|| (!dir && !TrebuchetScanner.matchesConstraints(le, pattern))) {
			
			return;
		}
		
		cache.addEntry(le);
		if(converter != null) {
			
			converter.processCopyCacheEntry(le, cache);
		}
	}
	
	protected abstract void setParser() throws InitializationException;
	
	protected abstract void initializeInternal(TrebuchetConfiguration config) throws InitializationException;
	
	protected abstract boolean validate(URI uri);
	
	protected abstract void shallowList(URI uri, RelativeUriPath relativeDir, ListCache cache) throws ParseException, IOException;
	
	protected abstract void postProcessPotentialSymlink(URI u, ListEntry le) throws Throwable;
	
	/**
	 * @param connection the connection to set
	 */
	public void setConnection(URI connection) {
		this.connection = connection;
	}
	
	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(UriPattern pattern) {
		this.pattern = pattern;
	}
	
	/**
	 * @param converter the converter each added entry is handed to
	 */
	public void setConverter(ListToCopyConverter converter) {
		this.converter = converter;
	}
}
