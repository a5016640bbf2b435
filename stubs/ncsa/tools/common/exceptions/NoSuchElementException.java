/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.exceptions;

public class NoSuchElementException extends Exception {

    public NoSuchElementException(String message) {
        super(message);
    }

    public NoSuchElementException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchElementException(Throwable cause) {
        super(cause);
    }
}
