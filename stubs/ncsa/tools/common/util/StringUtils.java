/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

    /**
     * The text printStackTrace writes.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
