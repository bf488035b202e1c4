/*
 * Option type for string values, described by a length range, a case mode, and pattern, validator,
 * null and dimension settings that isSameTypeAs compares. describe renders the length range as
 * text, isValid checks a value against the bounds, and parse changes case according to the case
 * mode. The CaseMode statics are compared with equals, which CaseMode does not override, so a mode
 * is recognized only if it is the very same object.
 */
package archive;

import java.util.regex.Pattern;

public class StringType extends OptionType {
    /**
     * These must stay above DEFAULT, because static fields are initialized in textual order and
     * DEFAULT's constructor reads mixedCase.
     */
    private static CaseMode mixedCase = new CaseMode("mixed");
    private static CaseMode upperCase = new CaseMode("upper");
    private static CaseMode lowerCase = new CaseMode("lower");
    /**
     * Shared instance with length bounds 1 to Integer.MAX_VALUE and mixed case.
     */
    public static final StringType DEFAULT = new StringType();
    /**
     * Built in the static block below as a default-bounds instance whose dimensions is
     * Integer.MAX_VALUE.
     */
    private static StringType unbounded;
    private Pattern pattern = null;
    private int dimensions = 1;
    private boolean allowsNull = true;
    private ShellContext validator = null;
    private boolean required = false;
    private CaseMode caseMode;

    public StringType() {
        this.minLength = 1;
        this.maxLength = Integer.MAX_VALUE;
        this.caseMode = mixedCase;
    }

    private StringType(int minLength, int maxLength) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.caseMode = mixedCase;
    }

    private StringType(CaseMode caseMode) {
        this.minLength = 1;
        this.maxLength = Integer.MAX_VALUE;
        this.caseMode = caseMode;
    }

    private int minLength;
    private int maxLength;

    static {
        unbounded = new StringType();
        unbounded.dimensions = Integer.MAX_VALUE;
        new StringType(upperCase);
        new StringType(lowerCase);
        new StringType(0, Integer.MAX_VALUE);
    }

    @Override
    public final boolean isSameTypeAs(OptionType value) {
        if (!super.isSameTypeAs(value)) {
            return false;
        }
        // The cast relies on the superclass check having already returned false for anything that
        // is not a StringType.
        StringType rhs = (StringType)value;
        if (minLength != rhs.minLength) {
            return false;
        }
        if (maxLength != rhs.maxLength) {
            return false;
        }
        // Objects.equals treats two nulls as equal and a null paired with a non-null as different.
        if (!java.util.Objects.equals(pattern, rhs.pattern)) {
            return false;
        }
        if (!java.util.Objects.equals(validator, rhs.validator)) {
            return false;
        }
        if (!caseMode.equals(rhs.caseMode)) {
            return false;
        }
        if (allowsNull != rhs.allowsNull) {
            return false;
        }
        if (dimensions != rhs.dimensions) {
            return false;
        }
        return true;
    }

    @Override
    public final int getTypeId() {
        return 14;
    }

    @Override
    public String getTypeName() {
        return "string";
    }

    @Override
    public final String describe() {
        String text;
        // Examples: bounds 1..MAX give "String", 0..MAX give "String[0..infinity]", 1..50 give
        // "String[50]" and 2..10 give "String[2..10]".
        if (maxLength == Integer.MAX_VALUE) {
            if (minLength == 1) {
                text = "String";
            }
            else {
                text = "String[" + minLength + "..infinity]";
            }
        }
        else if (minLength == 1) {
            text = "String[" + maxLength + "]";
        }
        else {
            text = "String[" + minLength + ".." + maxLength + "]";
        }
        return text;
    }

    @Override
    public final boolean isValid(String value) {
        // A null value fails only when minLength is above 0. A non-null value is checked against
        // maxLength alone, so with the default bounds the empty string is valid.
        if (value == null) {
            if (minLength > 0) {
                return false;
            }
        }
        else {
            if (value.length() > maxLength) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String parse(String value) {
        if (value == null) {
            return null;
        }
        // Any mode other than mixedCase or upperCase, including lowerCase, lowercases the value.
        if (caseMode.equals(mixedCase)) {
            return value;
        }
        if (caseMode.equals(upperCase)) {
            return value.toUpperCase();
        }
        return value.toLowerCase();
    }

    @Override
    public String format(Object value) {
        // Calls toString directly, so a null value throws NullPointerException.
        return value.toString();
    }

    @Override
    public Class getValueClass() {
        return String.class;
    }
}
