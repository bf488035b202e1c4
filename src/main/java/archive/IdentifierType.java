/*
 * Checks identifier option values by their length and characters. The first character must be a
 * letter or an underscore. The rest may be letters, digits, '_', '-', '.', and also ':' when the
 * type is namespaced. The static block builds the default type and a namespaced variant.
 * isSameTypeAs compares the namespaced flag, both length limits and the extra-character array,
 * using Objects.equals, which compares arrays by reference.
 */
package archive;

/**
 * A type which encapsulates identifier type values.
 * 
 */
public final class IdentifierType extends OptionType {
    static {
        new IdentifierType();
        new IdentifierType(true, Integer.MAX_VALUE);
    }

    /**
     * When true, ':' is allowed after the first character and describe uses the namespace wording.
     */
    private boolean namespaced;
    /**
     * Inclusive limits on value.length(), which is counted in UTF-16 code units.
     */
    private int minLength = 1;
    private int maxLength = Integer.MAX_VALUE;
    /**
     * Extra characters that are accepted only in the first position. Null means there are none.
     */
    private char extraChars[] = null;

    public IdentifierType() {
    }

    private IdentifierType(boolean namespaced, int maxLength) {
        this(namespaced, 1, Integer.MAX_VALUE);
    }

    private IdentifierType(boolean namespaced, int minLength, int maxLength) {
        this(namespaced, minLength, maxLength, null);
    }

    private IdentifierType(boolean namespaced, int minLength, int maxLength, char[] extraChars) {
        this.namespaced = namespaced;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.extraChars = null;
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        IdentifierType other = (IdentifierType) dtype;
        if (this.namespaced != other.namespaced) return false;
        if (this.minLength != other.minLength) return false;
        if (this.maxLength != other.maxLength) return false;
        if (!java.util.Objects.equals(this.extraChars, other.extraChars)) return false;
        return true;
    }

    @Override
    public final String format(Object value) {
        return value.toString();
    }

    @Override
    public final int getTypeId() {
        return 9;
    }

    @Override
    public final String getTypeName() {
        return "identifier";
    }

    /**
     * The length must lie within minLength..maxLength, so an empty string fails.
     */
    @Override
    public final boolean isValid(String value) {
        if (value == null) return false;
        int len = value.length();
        // With a maxLength of 8, 'abcdefgh' passes and 'abcdefghi' fails before any character is
        // checked.
        if (len < minLength || len > maxLength) return false;
        for (int i = 0; i < len; ++i) {
            char c = value.charAt(i);
            if (i == 0) { // The initial character
                // Character.isLetter accepts any Unicode letter, not only a-z, so 'é' is allowed
                // as the first character.
                if (Character.isLetter(c) || (c == '_')) continue;
                if (extraChars != null) {
                    for (char ec : extraChars) {
                        // Matching an extra character accepts the whole value at once, without
                        // checking the later characters.
                        if (ec == c) return true;
                    }
                }
                return false;
            }
            // The following characters: [a-z,A-Z,0-9,_,-,.], and ':' in a namespaced identifier.
            if (Character.isLetterOrDigit(c) || (c == '_') || (c == '-') || (c == '.') || (namespaced && c == ':')) continue;
            return false;
        }
        return true;
    }

    @Override
    public final String describe() {
        String result = namespaced ? "a namespace qualfied identifier - namespace separated by ':' is optional (e.g. ns:id)" : "an identifier";
        // Integer.MAX_VALUE stands for no limit, so the length is left out of the text.
        if (maxLength == Integer.MAX_VALUE) {
            result = result + " that can include the following characters: [a-z,A-Z,_] followed by any number of [a-z,A-Z,0-9,_,-,.]";
        } else {
            result = result + " (up to " + maxLength + " characters) that can include the following characters: [a-z,A-Z,_] followed by any number of [a-z,A-Z,0-9,_,-,.]";
        }
        return result;
    }

    @Override
    public final Class getValueClass() {
        return null;
    }
}
