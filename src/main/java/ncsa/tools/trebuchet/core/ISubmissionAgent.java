/*
 * Configurable, stoppable agent that takes ReverseLookupEntry records one per submit call, given a
 * CacheHeader and an IOperationMonitor through its setters.
 */
package ncsa.tools.trebuchet.core;

import ncsa.tools.common.Stoppable;
import ncsa.tools.trebuchet.core.data.CacheHeader;
import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

public interface ISubmissionAgent extends IConfigurable, Stoppable {
	public void setCallback(IOperationMonitor callback);
	
	public void setHeader(CacheHeader cacheHeader);
	
	public void submit(ReverseLookupEntry entry) throws FatalErrorDuringOperationException;
	
	public void close();
}
