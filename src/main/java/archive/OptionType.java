package archive;

import java.text.ParseException;

public abstract class OptionType
{
    static {
        // Runs once, when this class is first initialised, before any subclass instance is built.
        new Bootstrap();
    }
    
    public OptionType()
    {
    }

    /**
     * Check if constant
     * @return true if constant value
     */
    public boolean isConstant()
    {
        return false;
    }
    
    /**
     * Check if editable
     * @return true if can be edited
     */
    public boolean isEditable()
    {
        return true;
    }
    
    /**
     * Check option types for same class
     * @param other option to compare
     * @return true if other has same type, otherwise false
     */
    public boolean isSameTypeAs(OptionType other)
    {
        // Types are compared by name ignoring case, not by getTypeId. A null argument throws
        // NullPointerException.
        return this.getTypeName().equalsIgnoreCase(other.getTypeName());
    }

    /**
     * Return type identifier.
     */
    public abstract int getTypeId();

    /**
     * Gets the type name for this option.
     * This is the string that describes the value.
     */
    public abstract String getTypeName();

    /**
     * Get type description.
     */
    public abstract String describe();

    /**
     * Is string valid representation.
     */
    public abstract boolean isValid(String value);
    
    /**
     * Parse value, return string representation of object.
     * The default implementation returns the value unchanged.
     * @param value The string to parse.
     * @return The parsed value.
     * @exception ParseException If this type considers the string an invalid value.
     */
    public String parse(String value) throws ParseException
    {
        // The default never throws. Subclasses that validate must override this.
        return value;
    }

    /**
     * Obtain printable representation of value.
     */
    public abstract String format(Object value);
    
    /**
     * @return the class that corresponds to object values in this property.
     */
    public abstract Class getValueClass();
    

}
