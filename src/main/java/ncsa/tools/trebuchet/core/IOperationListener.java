package ncsa.tools.trebuchet.core;

/**
 * IOperationListener contains the main interface for listeners that are added to operations, to report the updates and the completion
 * 
 */

public interface IOperationListener {
	/**
	 * called when the operation starts
	 */
	public void operationStarted(String cacheId);
	
	/**
	 * called when the operation is finished
	 * 
	 */
	public void operationFinished(String cacheId);
	
	/**
	 * called when entries in the cache have been updated
	 * 
	 * @param cacheId
	 * @param filesUpdated
	 */
	public void cacheUpdated(String cacheId, long filesUpdated);
	
	/**
	 * scanning directory has completed
	 * 
	 * @param dir
	 * @param filesScanned
	 */
	public void scanningDirectory(String dir, long filesScanned);
}
