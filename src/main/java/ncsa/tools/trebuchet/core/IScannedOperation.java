package ncsa.tools.trebuchet.core;

import ncsa.tools.common.types.uri.UriPattern;
import ncsa.tools.trebuchet.core.cache.ListCache;

/**
 * Cache-based operation whose entries come from a scan; setCacheForScan supplies an existing
 * ListCache or file instead of a new cache.
 */
public interface IScannedOperation extends ICacheBasedOperation {
	/**
	 * Filter the resources according to a certain Regex Pattern
	 * @param pattern
	 */
	public void setPattern(UriPattern pattern);
	
	/**
	 * Set the cache for scanning instead of using the system to create the cache
	 * 
	 * @param cache
	 */
	public void setCacheForScan(ListCache cache);
	
	/**
	 * Set the cache for scanning instead of using the system to create the cache
	 * 
	 * @param fileName
	 */
	public void setCacheForScan(String fileName);
}
