/*
 * Touches submitted entries through one touch client whose base is picked by configuration.
 * touch-source picks the source base, otherwise touch-tmp picks the tmp dir, otherwise the target
 * is used. A missing base ends setup with an error.
 */
package ncsa.tools.trebuchet.core.agents.submission;

import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.util.TrebuchetExtensionFactory;

public class TouchAgent extends SingleClientAgent {

	protected void clientSetup() throws InitializationException {
		
		failOnError = configuration.hasMatch("touch-fail-on-error", "true", false);
		
		URI base = null;
		// If both touch-source and touch-tmp are set, touch-source wins because it is checked
		// first.
		if (configuration.hasMatch("touch-source", "true", false)) {
			base = header.getSourceBaseUri();
		} else if (configuration.hasMatch("touch-tmp", "true", false)) {
			base = header.getTmpDir();
		} else {
			base = header.getTargetUri();
		}
		
		if (base == null) {
			throw new InitializationException("no base uri set on pattern");
		}
		
		try {
			client = TrebuchetExtensionFactory.createTouchClient(base);
		} catch (Throwable t) {
			throw new InitializationException("problem creating touch client", t);
		}
		client.setCallback(callback);
		client.initialize(configuration);
	}

	@Override
	protected boolean continueOnError(Throwable t) {
		// Errors are logged every time, and touch-fail-on-error alone decides whether submission
		// stops.
		logger.error("continueOnError", t);
		return !failOnError;
	}

}
