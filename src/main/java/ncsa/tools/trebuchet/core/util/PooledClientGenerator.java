/*
 * Abstract base for factories of copy clients: a subclass reads its options in initialize and
 * builds clients in generateClient, while the setters only fill source and target.
 */
package ncsa.tools.trebuchet.core.util;

import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.clients.CopyClient;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Creates the copy clients of a CopyClientPool for one source, target pair.
 */
public abstract class PooledClientGenerator
{
	protected URI source;

	protected URI target;

	public abstract void initialize(TrebuchetConfiguration configuration)
			throws InitializationException;

	/**
	 * Declared to throw any Throwable, so callers must catch Throwable, not just exceptions.
	 */
	public abstract CopyClient generateClient() throws Throwable;

	public void setSource(URI source)
	{
		this.source = source;
	}

	public void setTarget(URI target)
	{
		this.target = target;
	}
}
