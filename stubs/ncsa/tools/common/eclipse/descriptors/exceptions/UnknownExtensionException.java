/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.eclipse.descriptors.exceptions;

public class UnknownExtensionException extends Exception {

    public UnknownExtensionException(String message) {
        super(message);
    }
}
