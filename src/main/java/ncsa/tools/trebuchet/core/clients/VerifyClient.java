/*
 * Keeps the connection URI for subclasses that check paths through validate; initialize and close
 * do nothing.
 */
package ncsa.tools.trebuchet.core.clients;

import java.net.URI;

import ncsa.tools.common.exceptions.InitializationException;
import ncsa.tools.trebuchet.core.IVerifyingClient;
import ncsa.tools.trebuchet.core.types.TrebuchetConfiguration;

public abstract class VerifyClient implements IVerifyingClient {

	
	protected URI connection;
	
	@Override
	public void initialize(TrebuchetConfiguration configuration) throws InitializationException {}

	@Override
	public void close() {}

	/**
	 * Subclasses decide how a path is checked against the connection.
	 */
	protected abstract boolean validate(URI path);
	
	/**
	 * @param connection the uri to connect to
	 */
	public void setConnection(URI connection) {
		this.connection = connection;
	}
}
