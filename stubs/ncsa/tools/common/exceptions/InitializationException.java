/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.exceptions;

public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
