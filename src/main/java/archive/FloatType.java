/*
 * Validates, describes and formats float option values, which may be limited to an inclusive
 * range. The words 'infinity' and '-infinity' map to the float infinities when parsing, and those
 * infinities format back as the words. The static block builds the unbounded type and a
 * non-negative one. isSameTypeAs compares both bounds.
 */
package archive;

import java.text.DecimalFormat;

public final class FloatType extends OptionType {
    static {
        new FloatType();
        new FloatType(0, Float.POSITIVE_INFINITY);
    }

    /**
     * The pattern keeps many fraction digits and drops trailing zeros, so 1.5f formats as '1.5'.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.##################################################################");

    private float minValue = Float.NEGATIVE_INFINITY;
    private float maxValue = Float.POSITIVE_INFINITY;

    public FloatType() {
    }

    private FloatType(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        FloatType other = (FloatType) dtype;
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
        return "float";
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        float f;
        try {
            f = parseFloat(value);
        } catch (Throwable t) {
            return false;
        }
        // Inclusive bounds: with the range [0, infinity], '0' passes and '-1' fails. NaN is false
        // in both comparisons, so it passes.
        if ((f < minValue) || (f > maxValue)) return false;
        return true;
    }

    @Override
    public final String describe() {
        return "Single-precision 32-bit IEEE 754 floating point number. Floating point number in the range [" + minValue + "," + maxValue + "]";
    }

    @Override
    public final String format(Object value) {
        if (value instanceof String) return (String) value;
        // The float is widened to double before formatting, so a value like 0.1f can print with
        // more digits than the float literal shows.
        double d = ((Float) value).doubleValue();
        // Widening keeps the infinities, so these double comparisons also catch the float
        // infinities.
        if (d == Double.NEGATIVE_INFINITY) return "-infinity";
        if (d == Double.POSITIVE_INFINITY) return "infinity";
        return decimalFormat.format(d);
    }

    private static float parseFloat(String s) throws Exception {
        if (s == null) throw new Exception("Null value cannot be converted to a floating point number.");
        // Trimming comes first, so ' -Infinity ' is recognised, and the word match ignores case.
        s = s.trim();
        if (s.equalsIgnoreCase("-infinity")) return Float.NEGATIVE_INFINITY;
        if (s.equalsIgnoreCase("infinity")) return Float.POSITIVE_INFINITY;
        return Float.parseFloat(s);
    }

    @Override
    public final Class getValueClass() {
        return Float.class;
    }
}
