/*
 * Creates directories from a cached listing. The cache agent keeps only entries of type 'd' and
 * walks them in forward order, and an MkDirAgent submits each one. Nothing runs after submission,
 * and the default configuration holds only "mkdir-fail-on-error", set to true.
 */
package ncsa.tools.trebuchet.core.operations;

import ncsa.tools.common.data.resource.ResourceType;
import ncsa.tools.trebuchet.core.agents.submission.MkDirAgent;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public class Mkdir extends CacheBasedOperation
	{


	protected void configureCacheAgent()
		{
		cacheAgent.setReverse(false);
		cacheAgent.setTypes(new ResourceType[] { new ResourceType('d') });
		}


	protected void createSubmissionAgent()
		{
		submissionAgent = new MkDirAgent();
		}


	protected void postprocess() throws Throwable
		{}


	protected String getClientTypeTag()
		{
		return "mkdirClientType";
		}


	public static TrebuchetConfiguration getDefaultConfiguration()
		{
		TrebuchetConfiguration defaultConfiguration = new TrebuchetConfiguration();
		defaultConfiguration.addBooleanProperty("mkdir-fail-on-error",
		                                        true);
		return defaultConfiguration;
		}

	}
