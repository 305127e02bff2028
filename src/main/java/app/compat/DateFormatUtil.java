package app.compat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** ISO-8601 timestamps in UTC ("2024-05-01T12:30:00Z"), which sort as strings in time order. */
public final class DateFormatUtil {
    private DateFormatUtil() {
    }

    public static String format(Date date) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.format(date);
    }
}
