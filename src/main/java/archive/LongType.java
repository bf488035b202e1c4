/*
 * The long counterpart of the integer type. It keeps inclusive bounds, maps the words 'infinity'
 * and '-infinity' to Long.MAX_VALUE and MIN_VALUE in both directions, and builds four variants in
 * the static block: unbounded, non-negative, positive and negative. Text goes through parseLong,
 * which passes it to parseLongRadix in base 10. isSameTypeAs compares the bounds and radix.
 */
package archive;

/**
 * Long data type
 */
public final class LongType extends OptionType {
    static {
        new LongType();
        new LongType(0, Long.MAX_VALUE);
        new LongType(1, Long.MAX_VALUE);
        new LongType(Long.MIN_VALUE, -1);
    }

    private long minValue = Long.MIN_VALUE;
    private long maxValue = Long.MAX_VALUE;
    /**
     * The base is used when formatting and in the describe text. Parsing always uses base 10.
     */
    private int radix = 10;

    public LongType() {
    }

    private LongType(long minValue, long maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.radix = 10;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        LongType other = (LongType) dtype;
        if (this.minValue != other.minValue) return false;
        if (this.maxValue != other.maxValue) return false;
        if (this.radix != other.radix) return false;
        return true;
    }

    @Override
    public final int getTypeId() {
        return 12;
    }

    @Override
    public final String getTypeName() {
        return "long";
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        long d;
        try {
            d = parseLong(value);
        } catch (Throwable t) {
            return false;
        }
        // For the negative variant [MIN_VALUE, -1], '-1' passes and '0' fails. '-infinity' maps to
        // MIN_VALUE and passes.
        if ((d < minValue) || (d > maxValue)) return false;
        return true;
    }

    public static long parseLong(String s) throws Exception {
        if (s == null) throw new Exception("Null value cannot be converted to a long integer.");
        // Null is rejected here with a message before parseLongRadix could return its default of
        // 0.
        return parseLongRadix(s, 0, 10);
    }

    private static long parseLongRadix(String s, long def, int radix) {
        if (s == null) return def;
        s = s.trim();
        if (s.equalsIgnoreCase("-infinity")) return Long.MIN_VALUE;
        if (s.equalsIgnoreCase("infinity")) return Long.MAX_VALUE;
        // Long.parseLong throws NumberFormatException on bad text, which isValid turns into false.
        // Trimming first allows surrounding spaces.
        return Long.parseLong(s, radix);
    }

    @Override
    public final String describe() {
        return "Long (integer) number (base " + radix + ") in the range [" + formatLong(minValue, radix) + "," + formatLong(maxValue, radix) + "]";
    }

    @Override
    public final String format(Object value) {
        if (value instanceof String) return (String) value;
        long d = ((Long) value).longValue();
        return formatLong(d, radix);
    }

    private static String formatLong(long value, int radix) {
        // Real extreme values print as the words, so Long.MAX_VALUE formats as 'infinity' and
        // parses back to itself.
        if (value == Long.MIN_VALUE) return "-infinity";
        if (value == Long.MAX_VALUE) return "infinity";
        String result = Long.toString(value, radix);
        if (radix != 10) result = result.toUpperCase(); // Upper case for hexidecimal
        return result;
    }

    @Override
    public final Class getValueClass() {
        return Long.class;
    }
}
