/* Stand-in for the maker's ncsa.tools.common library (not served by any registry). */
package ncsa.tools.common.data.resource;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A modification time, in epoch milliseconds, read from the date columns of an ls listing.
 */
public class ParsedTimestamp {

    private Long timestamp;

    public ParsedTimestamp(long millis) {
        timestamp = Long.valueOf(millis);
    }

    /**
     * @param date e.g. "2007-01-15"
     * @param time e.g. "10:30"
     */
    public ParsedTimestamp(String date, String time) {
        timestamp = parse("yyyy-MM-dd HH:mm", date + " " + time);
    }

    /**
     * @param timeOrYear "10:30" for a time in the last year, or a year such as "2007"
     */
    public ParsedTimestamp(String month, String day, String timeOrYear) {
        if (timeOrYear.indexOf(':') < 0) {
            timestamp = parse("MMM d yyyy", month + " " + day + " " + timeOrYear);
            return;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        timestamp = parse("MMM d yyyy HH:mm", month + " " + day + " " + year + " " + timeOrYear);
        // ls shows a time only for recent files, so a date ahead of now lies in the previous year.
        if (timestamp.longValue() > now.getTimeInMillis() + 86400000L) {
            timestamp = parse("MMM d yyyy HH:mm", month + " " + day + " " + (year - 1) + " " + timeOrYear);
        }
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the time as "yyyy-MM-dd HH:mm"
     */
    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp.longValue()));
    }

    public String toString() {
        return getDate();
    }

    private static Long parse(String layout, String text) {
        ParsePosition position = new ParsePosition(0);
        Date date = new SimpleDateFormat(layout, Locale.US).parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new IllegalArgumentException("unparsable time: " + text);
        }
        return Long.valueOf(date.getTime());
    }
}
