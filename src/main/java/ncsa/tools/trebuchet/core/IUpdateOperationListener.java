package ncsa.tools.trebuchet.core;

/**
 * Adds a per-entry notice to the batch counts of IOperationListener.
 */
public interface IUpdateOperationListener extends IOperationListener {
	/**
	 * Informs the listener the data at a certain index is recomputed
	 * 
	 * @param cacheId
	 * @param fileIndex
	 */
	public void cacheEntryUpdated(String cacheId, long fileIndex);
}
