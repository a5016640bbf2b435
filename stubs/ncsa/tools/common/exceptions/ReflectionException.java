/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.exceptions;

public class ReflectionException extends Exception {
}
