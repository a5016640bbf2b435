/*
 * Contract for a configurable agent over a cache of ReverseLookupEntry records: entries are read
 * in turn with next or by index with fetch, written back with update, and changes are reported to
 * the listeners that have been added.
 */
package ncsa.tools.trebuchet.core;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import ncsa.tools.trebuchet.core.data.ReverseLookupEntry;
import ncsa.tools.trebuchet.core.exceptions.EndOfCacheException;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;

public interface ICacheAgent extends IConfigurable {
	/**
	 * The end of the entries is signalled with EndOfCacheException, apart from fatal errors, so
	 * callers looping on next must catch it.
	 */
	public ReverseLookupEntry next() throws FatalErrorDuringOperationException, EndOfCacheException, ClosedChannelException;
	
	public ReverseLookupEntry fetch(long index) throws FatalErrorDuringOperationException, ClosedChannelException;
	
	public void update(ReverseLookupEntry entry) throws FatalErrorDuringOperationException;
	
	public void addListener(IOperationListener listener);

	public void removeListener(IOperationListener listener);
	
	public void markAsDone() throws FatalErrorDuringOperationException;
	
	public void open();
	
	public void close();
	
	public void reset() throws IOException;
	
	public void cleanup();
	
}
