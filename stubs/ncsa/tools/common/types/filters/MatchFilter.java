/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.types.filters;

import java.util.Map;

import ncsa.tools.common.exceptions.FailedComparisonException;
import ncsa.tools.common.exceptions.ReflectionException;

/**
 * Decides whether a map of URI properties satisfies a filter expression.
 */
public interface MatchFilter {

    boolean matches(Map uriProperties)
            throws ReflectionException, ClassNotFoundException, FailedComparisonException;
}
