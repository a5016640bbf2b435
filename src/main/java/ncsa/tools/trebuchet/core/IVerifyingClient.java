/*
 * Client that checks whether a URI exists, is a file, or is a directory.
 */
package ncsa.tools.trebuchet.core;

import java.net.URI;

public interface IVerifyingClient extends IClient {
	public boolean exists(URI uri);
	
	public boolean isFile(URI uri);
	
	public boolean isDirectory(URI uri);
}
