/*
 * A string option type named password whose formatted value is always six asterisks, hiding the
 * actual text.
 */
package archive;

public final class PasswordType extends StringType {
    static {
        new PasswordType();
    }

    @Override
    public final String getTypeName() {
        return "password";
    }

    @Override
    public final String format(Object value) {
        return "******";
    }

    @Override
    public final Class getValueClass() {
        return null;
    }
}
