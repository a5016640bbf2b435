/*
 * Produces CopyClient instances for a source and target pair by delegating to
 * TrebuchetExtensionFactory; its initialize step does nothing.
 */
package ncsa.tools.trebuchet.core.util;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.clients.CopyClient;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * Default class for creating a CopyClient factory.
 * 
 * 
 */
public class DefaultPooledClientGenerator extends PooledClientGenerator
{

	/**
	 * This is currently no-op.
	 * 
	 * @see ncsa.tools.common.interfaces.Initializable#initialize(ncsa.tools.common.types.Configuration)
	 */
	public void initialize(TrebuchetConfiguration configuration)
			throws InitializationException
	{
	}

	/**
	 * @see ncsa.tools.trebuchet.core.util.PooledClientGenerator#generateClient()
	 */
	public CopyClient generateClient() throws Throwable
	{
		// source and target come from PooledClientGenerator; each call goes to the factory, and
		// any failure reaches the caller as a Throwable.
		return TrebuchetExtensionFactory.createCopyClient(source,
				target);
	}

}
