/*
 * Describes, validates, rewrites and formats date option values. parse turns the symbols now,
 * today and epoch, and offset expressions that DateTime.parseOffset understands, into dd-MMM-yyyy
 * text. isValid succeeds when DateTime.parseWithTime returns a non-null date in the default zone.
 * The withTime flag chooses the description, the parse mode and the output pattern, and
 * isSameTypeAs compares it. The static helpers build a new formatter on each call with the locale
 * from ThreadLocale.
 */
package archive;

import arc.utils.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date data type
 */
public final class DateType extends OptionType {
    /**
     * True means values carry a time of day. It selects the description, the mode passed to
     * parseWithTime and the pattern used by format.
     */
    private boolean withTime = true;

    /**
     * Both texts are built once in the static block, and describe returns one of them according to
     * withTime.
     */
    static private String fullDescription;
    static private String dateDescription;

    // Dates use the proleptic Gregorian and Julian calendar...

    static {
        new DateType();
        // The epoch example in this text is formatted when the class loads, with the locale
        // ThreadLocale gives at that moment.
        fullDescription = "Date in the format 'DD-MMM-YYYY' or 'DD-MMM-YYYY HH:MM:SS' with a 24 hour clock. The time is optional. Dates use the proleptic Gregorian and Julian calendar. Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of time values (" + epochString() + ")]. Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";
        dateDescription = "Date in the format 'DD-MMM-YYYY'. Dates use the proleptic Gregorian and Julian calendar. Dates also support the symbolic values: ['now' is current time, 'today' is current date, 'epoch' is the origin of date values (" + formatDate(new Date(0)) + ")]. Expressions of the form: '<date> <+|-> <range> <unit>' where unit is one of: [sec,min,hour,day,week,month,year]";

        TimeZone zone = TimeZone.getTimeZone("UTC");
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        DateType other = (DateType) dtype;
        // A date-only type and a date-time type count as different even when nothing else differs.
        if (this.withTime != other.withTime) return false;
        return true;
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        // Any exception from parsing, including a ParseException or a failed cast, makes the value
        // invalid instead of propagating.
        try {
            Date d;
            if ((d = (Date) parseDate(value)) == null) return false;
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public final Object parseDate(Object value) throws ParseException {
        // A Date is returned unchanged. Anything else is parsed from its toString text in the JVM
        // default time zone.
        if (value instanceof Date) return value;
        return DateTime.parseWithTime(value.toString(), TimeZone.getDefault(), withTime);
    }

    @Override
    public final String parse(String value) throws ParseException {
        // Null comes back as null. The symbol checks ignore case, so 'NOW' and 'Now' both give the
        // current time.
        if (value == null) return value;
        if (value.equalsIgnoreCase("now")) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale());
            return f.format(new Date());
        }
        if (value.equalsIgnoreCase("today")) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", ThreadLocale.getLocale());
            return f.format(new Date());
        }
        if (value.equalsIgnoreCase("epoch")) {
            return epochString();
        }
        java.util.Date d;
        // Text that parseOffset turns into a date is reformatted with a time of day, even for a
        // date-only type.
        if ((d = DateTime.parseOffset(value, null)) != null) {
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale());
            return f.format(d);
        }
        // Text that matches no symbol and no offset comes back unchanged.
        return value;
    }

    static private String epochString() {
        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale());

        // Time zero is formatted in the JVM default zone, so the text shows midnight only when
        // that zone has no offset from UTC.
        return f.format(new Date(0));
    }

    static public Date parseDefault(String value) throws ParseException {
        return DateTime.parse(value, TimeZone.getDefault());
    }

    static public Date parseDefaultZone(String value) throws ParseException {
        return DateTime.parse(value, TimeZone.getDefault());
    }

    @Override
    public final String describe() {
        return withTime ? fullDescription : dateDescription;
    }

    @Override
    public final int getTypeId() {
        return 4;
    }

    @Override
    public final String getTypeName() {
        return "date";
    }

    static public String formatDateTime(Date value) {
        return (new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ThreadLocale.getLocale())).format(value);
    }

    static public String formatDate(Date value) {
        // A null date gives null rather than reaching the formatter.
        return value == null ? null : formatWith(new SimpleDateFormat("dd-MMM-yyyy", ThreadLocale.getLocale()), value);
    }

    static private String formatWith(DateFormat df, Date value) {
        if (value == null) return null;
        return df.format(value);
    }

    @Override
    public final String format(Object value) {
        // Strings, such as the output of parse, are taken as already formatted and are returned as
        // they are.
        if (value instanceof String) return (String) value;
        Date d = (Date) value;
        // A CustomDate uses its own withTime flag through its toString, not this type's flag.
        if (d instanceof CustomDate) {
            return d.toString();
        }
        // Unlike the static helpers, these formatters take the JVM default locale, so month names
        // follow that setting.
        return withTime ? (new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")).format(d) : formatWith((new SimpleDateFormat("dd-MMM-yyyy")), d);
    }

    @Override
    public final Class getValueClass() {
        return Date.class;
    }
}
