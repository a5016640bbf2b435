/*
 * Creates directories for submitted entries through one mkdir client, rooted at the tmp dir when
 * mkdir-tmp is set and at the target URI otherwise. Setup fails if the chosen base is missing from
 * the header.
 */
package ncsa.tools.trebuchet.core.agents.submission;

import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

public class MkDirAgent extends SingleClientAgent {
	
	protected void clientSetup() throws InitializationException {
		
		failOnError = configuration.hasMatch("mkdir-fail-on-error", "true", false);		

		URI base = null;
		if (configuration.hasMatch("mkdir-tmp", "true", false)) {
			base = header.getTmpDir();
		} else {
			base = header.getTargetUri();
		}
		
		// There is no fallback here: if mkdir-tmp is set and no tmp dir exists, setup fails.
		if (base == null) {
			throw new InitializationException("no base uri set on pattern");
		}
		
		try {
			client = TrebuchetExtensionFactory.createMkDirClient(base);
		} catch (Throwable t) {
			throw new InitializationException("problem creating mkdir client", t);
		}
		client.setCallback(callback);
		client.initialize(configuration);
	}

	@Override
	protected boolean continueOnError(Throwable t) {
		// Every error is logged, and mkdir-fail-on-error decides whether the run stops.
		logger.error("continueOnError", t);
		return !failOnError;
	}
}
