package ncsa.tools.trebuchet.core;

import ncsa.tools.trebuchet.core.cache.OperationCache;

/**
 * Interface for all objects which test a stored cache
 *
 * $Id$
 */

public interface ICacheAccessor {
	/**
	 * setCache sets the cache that this object is to test
	 * 
	 * @param cache
	 */
	public void setCache(OperationCache cache);
}
