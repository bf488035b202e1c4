/*
 * An option type named keyword that accepts any non-null string, formats values through toString
 * and reports no value class. isSameTypeAs adds no checks of its own.
 */
package archive;

/**
 * Keyword data type
 */
public final class KeywordType extends OptionType {
    private ShellContext keywordList = null;

    public KeywordType() {
    }

    static {
        new KeywordType();
    }

    @Override
    public final boolean isSameTypeAs(OptionType dtype) {
        if (!super.isSameTypeAs(dtype)) return false;
        return true;
    }

    @Override
    public final int getTypeId() {
        return 17;
    }

    @Override
    public final String getTypeName() {
        return "keyword";
    }

    @Override
    public final String describe() {
        return "a keyword";
    }

    @Override
    public final boolean isValid(String value) {
        // Only null is rejected, so even an empty string is valid.
        if (value == null) return false;

        return true;
    }

    @Override
    public final String format(Object value) {
        return value.toString();
    }

    @Override
    public final Class getValueClass() {
        return null;
    }
}
