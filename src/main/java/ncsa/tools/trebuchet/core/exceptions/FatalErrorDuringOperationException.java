/*
 * Checked exception that stops the operation; BlockingMonitor.next declares it, and it carries a
 * message, a cause, or both.
 */
package ncsa.tools.trebuchet.core.exceptions;

/**
 * An error that stops the operation.
 */
public class FatalErrorDuringOperationException extends Exception {

	public FatalErrorDuringOperationException(String message) {
		super(message);
	}

	public FatalErrorDuringOperationException(Throwable cause) {
		super(cause);
	}

	public FatalErrorDuringOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
