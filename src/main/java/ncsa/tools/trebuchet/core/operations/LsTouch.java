/*
 * Touches resources found by a scan rather than by a direct target. The scanning base class lists
 * the resources, the cache agent filters the entries, and a TouchAgent submits each one. When
 * "touch-create" is true, the filter keeps only entries of type '-'. The defaults extend the
 * listing defaults with touch failure and recursive listing both turned on.
 */
package ncsa.tools.trebuchet.core.operations;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.trebuchet.core.agents.submission.TouchAgent;
import ncsa.tools.trebuchet.core.exceptions.FatalErrorDuringOperationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class LsTouch extends ScannedInputOperation
	{


	protected void configureCacheAgent()
		{
		cacheAgent.setReverse(false);

		if (configuration.hasMatch("touch-create", "true", false))
			cacheAgent.setTypes(new ResourceType[] { new ResourceType('-') });
		}


	protected void createSubmissionAgent()
		{
		submissionAgent = new TouchAgent();
		}


	protected void postprocess() throws Throwable
		{}


	/**
	 * Left empty, so the run goes straight from opening the cache to scanning, with no check on
	 * the target.
	 */
	protected void verifyTarget() throws FatalErrorDuringOperationException
		{}


	protected String getClientTypeTag()
		{
		return "touchClientType";
		}


	public static TrebuchetConfiguration getDefaultConfiguration()
		{
		TrebuchetConfiguration defaultConfiguration = Ls.getDefaultConfiguration();
		defaultConfiguration.addBooleanProperty("touch-fail-on-error",
		                                        true);

		defaultConfiguration.addBooleanProperty("list-recursive", true);

		return defaultConfiguration;
		}

	}
