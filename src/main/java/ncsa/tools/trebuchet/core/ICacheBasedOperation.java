package ncsa.tools.trebuchet.core;

import java.io.IOException;

import ncsa.tools.trebuchet.core.cache.OperationCache;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public interface ICacheBasedOperation extends IOperation, ICacheAccessor {
	/**
	 * set the ListCache to use when the cleanup method is called
	 * if this cache is not set, no list cache is removed
	 * 
	 * @param cacheID
	 */
	public void setListCache(String cacheID);
	
	/**
	 * set the copy cache to use when the cleanup method is called
	 * if this cache is not set, no copy cache is removed
	 * 
	 * @param cacheID
	 */
	public void setCopyCache(String cacheID);
	
	/**
	 * Returns a cache for reading the results; Trebuchet.list casts this to ListCache, so a list
	 * operation must return that type.
	 */
	public OperationCache getReadOnlyCacheInstance() throws IOException;
	
	/**
	 * 
	 * Make the configuration as the file configuration for the cache; Useful if the cache is used by another operation.
	 * 
	 * @param configuration
	 * @throws java.io.IOException 
	 */
	public void storeConfiguration(TrebuchetConfiguration configuration) throws IOException;
}
