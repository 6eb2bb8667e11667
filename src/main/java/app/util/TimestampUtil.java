/*
 * Formats the current time as a separator-free yyyyMMddHHmm string in the default time zone.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class TimestampUtil {
    public static String getCurrentTimestamp() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(cal.getTime());
    }
}
