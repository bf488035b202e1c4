/*
 * Parses dd-MMM-yyyy dates, with or without HH:mm:ss, plus the keywords now, today and epoch, and
 * relative forms such as a date, then + or -, then an amount and unit. parse and parseWithTime
 * build a lenient formatter in the ThreadLocale.getLocale() locale for parseFormatted, which
 * checks keywords, then tries parseOffset, then parses directly. applyOffset parses its base
 * through parseFormatted again, so the base may be a keyword or another offset. DateTime wraps a
 * Date with a day-tolerant ordering.
 */
package arc.utils;

import archive.DateComparator;
import archive.ThreadLocale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class DateTime implements Comparable {

    private Date date;

    public DateTime(Date date) {
        this.date = date;
    }

    /**
     * Returns the plain Date comparison when this date is at or after the other; otherwise -1 only
     * if the other is more than a day later, else 0. Example: this 1 Jan 10:00, other 2 Jan 09:00:
     * date plus a day is 2 Jan 10:00, not before the other, so 0, while the reverse call is
     * positive.
     */
    public int compareTo(Object object) {
        int compare;
        DateTime other = (DateTime) object;
        if ((compare = (date.compareTo(other.date))) >= 0) {
            return compare;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        if ((cal.getTime().compareTo(other.date)) < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public static final Date parse(String date,
                                   TimeZone timeZone) throws ParseException {

        return parseWithTime(date, timeZone, true);
    }

    public static final Date parseWithTime(String date, TimeZone timeZone, boolean expectTime) throws ParseException {

        SimpleDateFormat sdf = expectTime
                ? new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale())
                : new SimpleDateFormat("dd-MMM-yyyy", ThreadLocale.getLocale());
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        sdf.setLenient(true);
        return parseFormatted(sdf, date, timeZone, expectTime);
    }

    public static final Date parseFormatted(SimpleDateFormat sdf,
                                            String dateStr,
                                            TimeZone timeZone,
                                            boolean expectTime) throws ParseException {

        if (dateStr.equalsIgnoreCase("now")) {
            return new Date();
        } else if (dateStr.equalsIgnoreCase("today")) {
            if (timeZone == null) {
                // Midnight is taken in this zone, so "today" depends on it; with no zone the JVM
                // default is used.
                timeZone = TimeZone.getDefault();
            }
            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        } else if (dateStr.equalsIgnoreCase("epoch")) {
            return new Date(0L);
        }

        // Try to process the value as a date followed by a "+" or "-" offset.
        Date date = parseOffset(dateStr, timeZone);
        if (date != null) {
            return date;
        }

        String toParse = dateStr;

        // With no space and a time expected, midnight is appended, e.g. '05-Mar-2021' becomes
        // '05-Mar-2021 00:00:00'; with a space when no time is expected, parsing fails at the
        // space's index.
        if (dateStr.indexOf(' ') == -1) {
            // there is no info about time so we assume time "0:00:00"
            if (expectTime) {
                toParse += " 00:00:00";
            }
        }
        else if (! expectTime) {
            throw new ParseException("Unparseable date: '" + dateStr + "': " +
                "date only - unpexpected time specified.", toParse.indexOf(' '));
        }

        try {
            if ((date = sdf.parse(toParse)) != null) {
                return date;
            }
        } catch (ParseException e) {
            // Rethrown quoting the caller's string rather than the one with midnight appended,
            // keeping the formatter's error offset.
            throw new ParseException("Unparseable date: '" +
                dateStr + "'", e.getErrorOffset());
        }

        return date;
    }

    public static final Date parseOffset(String dateStr,
                                       TimeZone timeZone) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale());
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        sdf.setLenient(true);
        return applyOffset(sdf, dateStr, timeZone, true);
    }


    private static final Date applyOffset(SimpleDateFormat sdf,
                                 String dateStr,
                                 TimeZone timeZone,
                                 boolean expectTime) throws ParseException {

        boolean plus = true;
        // The later of the last '+' and last '-' splits base from offset; in '01-Jan-2020 + 3day'
        // the '+' at 12 beats the '-' at 6, giving base '01-Jan-2020' and offset '3day'.
        int i = dateStr.lastIndexOf('+');
        int j = dateStr.lastIndexOf('-');
        if (i == -1 && j == -1) {
            return null;
        } else if (i <= j) {
            plus = false;
            i = j;
        }

        String startDate = dateStr.substring(0, i).trim();
        String endDate = dateStr.substring(i + 1).trim().toLowerCase();
        int field;
        String value;
        // A plain date such as '01-Jan-2020' also gets here, split at its last '-' with '2020' as
        // offset; no unit suffix matches, so null sends parseFormatted on to normal parsing.
        if (endDate.endsWith("sec")) {
            field = Calendar.SECOND;
            value = endDate.substring(0, endDate.length() - 3);
        } else if (endDate.endsWith("min")) {
            field = Calendar.MINUTE;
            value = endDate.substring(0, endDate.length() - 3);
        } else if (endDate.endsWith("hour")) {
            field = Calendar.HOUR;
            value = endDate.substring(0, endDate.length() - 4);
        } else if (endDate.endsWith("day")) {
            field = Calendar.DAY_OF_YEAR;
            value = endDate.substring(0, endDate.length() - 3);
        } else if (endDate.endsWith("week")) {
            field = Calendar.WEEK_OF_YEAR;
            value = endDate.substring(0, endDate.length() - 4);
        } else if (endDate.endsWith("month")) {
            field = Calendar.MONTH;
            value = endDate.substring(0, endDate.length() - 5);
        } else if (endDate.endsWith("year")) {
            field = Calendar.YEAR;
            value = endDate.substring(0, endDate.length() - 4);
        } else {
            return null;
        }
        int offset;
        try {
            // A non-integer amount such as 'xday' also yields null, so the whole string falls back
            // to plain parsing.
            offset = Integer.parseInt(value.trim());
        } catch (Throwable e) {
            return null;
        }

        // Parsed expecting a time, so the example base becomes 01-Jan-2020 00:00:00 and adding 3
        // days gives 04-Jan-2020 00:00:00; for '-' the amount is negated.
        Date date = parseFormatted(sdf, startDate, timeZone, true);
        if (date == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (plus) {
            cal.add(field, offset);
        } else {
            cal.add(field, -offset);
        }
        return new Date(cal.getTimeInMillis());
    }

    static {
        Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}");
        new DateComparator();
    }
}
