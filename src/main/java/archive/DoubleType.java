/*
 * Validates, describes and formats double option values, which may be limited to an inclusive
 * range. Parsing and formatting both map the words 'infinity' and '-infinity' to the infinite
 * values, so the unbounded default range survives a trip through text. The static block builds the
 * unbounded type and a non-negative one through the private constructor. isSameTypeAs treats types
 * with different bounds as different.
 */
package archive;

import java.text.DecimalFormat;

/**
 * Double data type
 */
public final class DoubleType extends OptionType {
    static {
        new DoubleType();
        new DoubleType(0, Double.POSITIVE_INFINITY);
    }

    /**
     * The pattern allows many fraction digits and drops trailing zeros, so 2.50 formats as '2.5'
     * and 3.0 as '3'.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.##################################################################");

    private double minValue = Double.NEGATIVE_INFINITY;
    private double maxValue = Double.POSITIVE_INFINITY;

    public DoubleType() {
    }

    private DoubleType(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        DoubleType other = (DoubleType) dtype;
        if (this.minValue != other.minValue) return false;
        if (this.maxValue != other.maxValue) return false;
        return true;
    }

    @Override
    public final int getTypeId() {
        return 8;
    }

    @Override
    public final String getTypeName() {
        return "double";
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        double d;
        try {
            d = parseDouble(value);
        } catch (Throwable t) {
            return false;
        }
        // Bounds are inclusive: with the range [0, infinity], '0' passes and '-0.5' fails. NaN is
        // false in both comparisons, so it passes any range.
        if ((d < minValue) || (d > maxValue)) return false;
        return true;
    }

    @Override
    public final String describe() {
        return "A double-precision 64-bit IEEE 754 floating point number. Floating point number in the range [" + minValue + "," + maxValue + "]";
    }

    @Override
    public final String format(Object value) {
        if (value instanceof String) return (String) value;
        // A value that is not a String must be a Double, or the cast throws.
        double d = ((Double) value).doubleValue();
        if (d == Double.NEGATIVE_INFINITY) return "-infinity";
        if (d == Double.POSITIVE_INFINITY) return "infinity";
        return decimalFormat.format(d);
    }

    private static double parseDouble(String s) throws Exception {
        if (s == null) throw new Exception("Null value cannot be converted to a floating point number.");
        // Whitespace is trimmed before the infinity words are matched, ignoring case, so '
        // Infinity ' gives positive infinity.
        s = s.trim();
        if (s.equalsIgnoreCase("-infinity")) return Double.NEGATIVE_INFINITY;
        if (s.equalsIgnoreCase("infinity")) return Double.POSITIVE_INFINITY;
        return Double.parseDouble(s);
    }

    @Override
    public final Class getValueClass() {
        return Double.TYPE;
    }
}
