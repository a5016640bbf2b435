/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.util;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for files, threads, times and printing.
 */
public class SystemUtils {

    private static final String[] LAYOUTS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public static void makeExecutable(File file) {
        file.setExecutable(true);
    }

    /**
     * Prints the map to stdout, one entry a line, nested maps indented below their key.
     */
    public static void print(Map map, boolean sorted) {
        print(map, sorted, "");
    }

    /**
     * @param time epoch milliseconds, or "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"
     */
    public static long getTimeInMillis(String time) {
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            // not a number: try the date layouts
        }
        for (int i = 0; i < LAYOUTS.length; i++) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(LAYOUTS[i]).parse(time, position);
            if (date != null && position.getIndex() == time.length()) {
                return date.getTime();
            }
        }
        throw new IllegalArgumentException("unparsable time: " + time);
    }

    /**
     * Waits for the thread (if any) to end; an interrupt ends the wait.
     */
    public static void join(Thread thread) {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // stop waiting
            }
        }
    }

    private static void print(Map map, boolean sorted, String indent) {
        Map m = sorted ? new TreeMap(map) : map;
        for (Iterator iter = m.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() instanceof Map) {
                System.out.println(indent + entry.getKey() + ":");
                print((Map) entry.getValue(), sorted, indent + "    ");
            } else {
                System.out.println(indent + entry.getKey() + " = " + entry.getValue());
            }
        }
    }
}
