package ncsa.tools.trebuchet.core;

import java.io.IOException;

import ncsa.tools.common.Stoppable;

/**
 * IOperation describes an object which can be run, given uri execution URI execution arguments and an operation cache
 * 
 */

public interface IOperation extends IConfigurable, Runnable, Stoppable {
	/**
	 * addListener adds an IOperationListener to listen to this operation
	 * 
	 * @param listener
	 */
	public void addListener(IOperationListener listener);
	
	/**
	 * remove a listener from this operation
	 * 
	 * @param listener
	 */
	public void removeListener(IOperationListener listener); 
	
	/**
	 * cleanup after execution; a time to remove the cache or temporary files
	 * 
	 * @throws IOException
	 */
	public void cleanup() throws IOException;
}
