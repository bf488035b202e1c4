/*
 * Accepts a value when it equals one of the listed strings, compared with or without case
 * according to caseSensitive, and describes the list as 'one of [a, b]'. isSameTypeAs compares
 * case sensitivity and the element types' keys through a shared ContextKeyMatcher.
 */
package archive;

/**
 * Enumeration data type
 */
public final class EnumType extends OptionType {
    // The values in the enumeration.
    private String values[];

    /**
     * The no-argument constructor sets this to false, so an instance made with it compares without
     * regard to case.
     */
    private boolean caseSensitive = true;

    private ShellContext elementType = null;

    private static final ObjectMatcher contextMatcher = new ContextKeyMatcher();

    public EnumType() {
        // describe and isValid both read values.length, so values must be set before either is
        // called.
        values = null;
        this.caseSensitive = false;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        EnumType other = (EnumType) dtype;
        if (this.caseSensitive != other.caseSensitive) return false;
        // Element types are equal when both are null or the matcher finds their keys equal. The
        // value lists are not compared.
        if (this.elementType == null ? other.elementType != null : !(other.elementType != null && EnumType.contextMatcher.matches(this.elementType, other.elementType))) return false;
        return true;
    }

    @Override
    public final int getTypeId() {
        return 5;
    }

    @Override
    public final String getTypeName() {
        return "enumeration";
    }

    @Override
    public final String describe() {
        // For the values a, b and c this builds 'one of [a, b, c]'. An empty array gives 'one of
        // []'.
        String result = "one of [";
        for (int i = 0; i < values.length; ++i) {
            if (i != 0) result = result + ", ";
            result = result + values[i];
        }
        result = result + "]";
        return result;
    }

    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        // Returns at the first match, so duplicate entries make no difference.
        for (int i = 0; i < values.length; ++i) {
            if (caseSensitive) {
                if (values[i].equals(value)) return true;
            } else {
                if (values[i].equalsIgnoreCase(value)) return true;
            }
        }
        return false;
    }

    @Override
    public final String format(Object value) {
        // A null value throws here.
        return value.toString();
    }

    @Override
    public final Class getValueClass() {
        return null;
    }
}
