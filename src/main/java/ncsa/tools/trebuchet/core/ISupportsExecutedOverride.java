/*
 * Client that takes a whole array of execution URIs plus a connection URI.
 */
package ncsa.tools.trebuchet.core;

import java.net.URI;

public interface ISupportsExecutedOverride extends IClient {
	public void executeOverride(URI[] executionUris) throws Throwable;
	
	public void setConnection(URI connection);
}
