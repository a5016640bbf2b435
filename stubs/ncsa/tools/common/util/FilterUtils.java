/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import java.util.Map;

import ncsa.tools.common.types.filters.MatchFilter;

public class FilterUtils {

    /**
     * @param filterExpression terms "name=value" joined by "&&"; the filter matches a map whose
     *            values' string forms equal every term's value
     */
    public static MatchFilter buildFilter(String filterExpression) {
        final String[] terms = filterExpression.split("&&");
        return new MatchFilter() {
            public boolean matches(Map uriProperties) {
                for (int i = 0; i < terms.length; i++) {
                    int eq = terms[i].indexOf('=');
                    Object value = uriProperties.get(terms[i].substring(0, eq).trim());
                    if (value == null || !value.toString().equals(terms[i].substring(eq + 1).trim())) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
