/*
 * Base for operations that either run their own logic or hand all their targets to an override
 * client. setOverrideTargets must be called before initialize. If targets are set, initialize
 * builds a client for the first target's scheme through the extension factory, and run and halt
 * then delegate to that client. Otherwise the subclass's initializeInternal, runInternal and
 * haltInternal do the work. Errors from an override run land in thrown, which getOperationError
 * reads.
 */
package ncsa.tools.trebuchet.core.operations;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.IOperation;
import ncsa.tools.trebuchet.core.IOperationListener;
import ncsa.tools.trebuchet.core.ISupportsExecutedOverride;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

public abstract class Operation implements IOperation
	{

	/**
	 * Used as a set: each listener is a key and every value is null, so adding the same listener
	 * twice keeps one copy.
	 */
	protected Map                     listeners;
	protected TrebuchetConfiguration  configuration;

	private URI[]	                  overrideTargets;
	private ISupportsExecutedOverride overrideClient;
	protected Throwable		      thrown;


	public void initialize(TrebuchetConfiguration configuration)
			throws InitializationException
		{
		if (overrideTargets != null)
			{
			if (overrideTargets.length == 0)
				throw new InitializationException("override targets: empty URI array");

			try
				{
				// The client tag picks the extension type, and the scheme of the first target
				// picks the implementation, even though all targets are passed to it at run time.
				overrideClient
						= (ISupportsExecutedOverride)TrebuchetExtensionFactory.createSingleSchemeExtension(getClientTypeTag(),
				                                                                                    overrideTargets[0]);
				}
			catch (Throwable e)
				{ throw new InitializationException("error getting override client", e); }

			overrideClient.setConnection(overrideTargets[0]);
			overrideClient.initialize(configuration);
			}
		else
			initializeInternal(configuration);
		}


	public void run()
		{
		if (overrideClient != null)
			{
			try
				{ overrideClient.executeOverride(overrideTargets); }
			catch (Throwable e)
				{ thrown = e; }
			// Reached whether or not the override failed, since the exception is stored rather
			// than rethrown, so the client is closed on every override run.
			overrideClient.close();
			}
		else
			runInternal();
		}


	public void halt()
		{
		if (overrideClient == null)
			haltInternal();
		else
			overrideClient.close();
		}


	public void addListener(IOperationListener listener)
		{
		if (listeners == null)
			listeners = new HashMap();

		listeners.put(listener, null);
		}


	public void removeListener(IOperationListener listener)
		{
		if (listeners == null)
			return;

		listeners.remove(listener);
		}


	public void setOverrideTargets(URI[] overrideTargets)
		{ this.overrideTargets = overrideTargets; }


	public Throwable getOperationError()
		{ return thrown; }


	protected abstract void initializeInternal(TrebuchetConfiguration configuration)
			throws InitializationException;


	protected abstract void runInternal();


	protected abstract void haltInternal();


	protected abstract String getClientTypeTag();

	}
