/*
 * Validates, describes and formats int option values within inclusive bounds. The words 'infinity'
 * and '-infinity' parse to Integer.MAX_VALUE and MIN_VALUE, and those extremes format back as the
 * words, so the unbounded default describes itself as [-infinity,infinity]. The static block
 * builds four variants: unbounded, non-negative, positive and negative. isSameTypeAs tells them
 * apart by their bounds and radix.
 */
package archive;

/**
 * Integer data type
 */
public final class IntegerType extends OptionType {
    static {
        new IntegerType();
        new IntegerType(0, Integer.MAX_VALUE);
        new IntegerType(1, Integer.MAX_VALUE);
        new IntegerType(Integer.MIN_VALUE, -1);
    }

    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    /**
     * The base is used when formatting and in the describe text. parseInteger always reads base
     * 10.
     */
    private int radix = 10;

    public IntegerType() {
    }

    private IntegerType(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.radix = 10;
    }

    public IntegerType(int minValue, int maxValue, int radix) {
        // The arguments are ignored; a fixed range and radix are used.
        this.minValue = 0;
        this.maxValue = 9;

        this.radix = 10;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        IntegerType other = (IntegerType) dtype;
        if (this.minValue != other.minValue) return false;
        if (this.maxValue != other.maxValue) return false;
        if (this.radix != other.radix) return false;
        return true;
    }

    @Override
    public final int getTypeId() {
        return 10;
    }

    @Override
    public final String getTypeName() {
        return "integer";
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        int d;
        try {
            d = parseInteger(value);
        } catch (Throwable t) {
            return false;
        }
        // For the positive variant [1, MAX_VALUE], '0' fails, while 'infinity' passes because it
        // maps to MAX_VALUE.
        if ((d < minValue) || (d > maxValue)) return false;
        return true;
    }

    @Override
    public final String describe() {
        return "Integer number (base " + radix + ") in the range [" + formatInteger(minValue, radix) + "," + formatInteger(maxValue, radix) + "]";
    }

    public static int parseInteger(String s) throws Exception {
        if (s == null) throw new Exception("Null value cannot be converted to an integer.");
        // Trimming lets ' 42 ' parse, since Integer.parseInt rejects surrounding spaces.
        s = s.trim();
        if (s.equalsIgnoreCase("-infinity")) return Integer.MIN_VALUE;
        if (s.equalsIgnoreCase("infinity")) return Integer.MAX_VALUE;
        return Integer.parseInt(s);
    }

    @Override
    public final String format(Object value) {
        if (value instanceof String) return (String) value;
        // A value that is not a String must be an Integer, or the cast throws.
        int d = ((Integer) value).intValue();
        return formatInteger(d, radix);
    }

    private static String formatInteger(int value, int radix) {
        // Real extreme values print as the words too, so 2147483647 formats as 'infinity' and
        // parses back to the same number.
        if (value == Integer.MIN_VALUE) return "-infinity";
        if (value == Integer.MAX_VALUE) return "infinity";

        String result = Integer.toString(value, radix);
        if (radix != 10) result = result.toUpperCase(); // Upper case for hexidecimal

        return result;
    }

    @Override
    public final Class getValueClass() {
        return Integer.class;
    }
}
