package ncsa.tools.trebuchet.core;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

/**
 * configures an object
 *
 * $Id$
 */

public interface IConfigurable {
	/**
	 * initialize the configurable object given the configuration parameters in the configuration
	 * 
	 * @param configuration
	 * @throws InitializationException
	 */
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException;
}
