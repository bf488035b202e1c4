package archive;

/**
 * An option type that admits exactly one string value.
 */
public final class ConstantOptionType
    extends OptionType
{
    private String value = null;
    
    public ConstantOptionType(String value)
    {
        this.value = value;
    }
    
    /**
     * Check if constant
     * @return true if constant value
     */
    @Override
    public boolean isConstant()
    {
        return true;
    }
    
    
    /**
     * Check option types for same class
     * @param other option to compare
     * @return true if other has same type and value, otherwise false
     */
    @Override
    public boolean isSameTypeAs(OptionType other)
    {
        if (!super.isSameTypeAs(other))
        {
            return false;
        }
        
        // This cast relies on the type name: any other class whose name is "constant" in any case
        // would fail here with ClassCastException.
        ConstantOptionType input = (ConstantOptionType)other;
        
        // A constant built with a null value throws NullPointerException here.
        if (!this.value.equals(input.value))
        {
            // should be the same
            return false;
        }
        
        return true;
    }
    
    /**
     * Return type identifier.
     */
    @Override
    public int getTypeId()
    {
        return 3;
    }

    /**
     * Gets the type name for this option.
     * This is the string that describes the value.
     * @return The type - <u>constant</u>.
     * @see #getTypeId()
     */
    @Override
    public String getTypeName()
    {
        return "constant";
    }

    /**
     * Get type description.
     */
    @Override
    public String describe()
    {        
        return "constant value: " + this.value;
    }

    /**
     * Is string valid representation.
     */
    @Override
    public boolean isValid(String value)
    {
        if (value == null)
        {
            return false;
        }
        
        // The comparison is exact and case-sensitive, unlike BooleanOptionType.isValid.
        return value.equals(this.value);
    }

    /**
     * The default formatting implementation. Simply uses toString().
     */
    @Override
    public String format(Object value)
    {
        // A null value throws NullPointerException.
        return value.toString();
    }
        
    /**
     * @return null
     */
    @Override
    public Class getValueClass()
    {
        // Null signals that no value class applies.
        return null;
    }

}
