/*
 * Touches resources from a cached listing. Entries are walked in forward order and a TouchAgent
 * submits each one. When "touch-create" is true, the cache agent keeps only entries of type '-'.
 * Unlike the scanning variant it has no target check and no recursive default, and its defaults
 * hold only "touch-fail-on-error", set to true.
 */
package ncsa.tools.trebuchet.core.operations;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.trebuchet.core.agents.submission.TouchAgent;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class Touch extends CacheBasedOperation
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


	protected String getClientTypeTag()
		{
		return "touchClientType";
		}


	public static TrebuchetConfiguration getDefaultConfiguration()
		{
		TrebuchetConfiguration defaultConfiguration = new TrebuchetConfiguration();
		defaultConfiguration.addBooleanProperty("touch-fail-on-error",
		                                        true);
		return defaultConfiguration;
		}

	}
