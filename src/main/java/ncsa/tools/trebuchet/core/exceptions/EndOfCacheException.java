package ncsa.tools.trebuchet.core.exceptions;

/**
 * Thrown by a cache agent once its cache has no more entries and no further input is expected.
 */
public class EndOfCacheException extends Exception {

	public EndOfCacheException(String message) {
		super(message);
	}
}
