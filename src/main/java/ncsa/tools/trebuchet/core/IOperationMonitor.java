package ncsa.tools.trebuchet.core;

import ncsa.tools.common.Stoppable;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

/**
 * Interface to the callback control class
 *
 * $Id$
 */

public interface IOperationMonitor extends Stoppable {
	/**
	 * update this IOperationCallback instance with the given reverse lookup entry
	 * 
	 * @param entry
	 * @throws FatalErrorDuringOperationException
	 */
	public void update(ReverseLookupEntry entry) throws FatalErrorDuringOperationException;
	
	/**
	 * requeue this cache entry
	 * 
	 * @param id
	 */
	public void requeue(long id);
	
	/**
	 * mark the entry as executed
	 * 
	 * @param id
	 */
	public void done(long id);
}
