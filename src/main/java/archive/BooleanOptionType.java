package archive;

public final class BooleanOptionType
    extends OptionType
{
    private static String[] trueValues = {
        "yes", "true", "1"
    };
    
    private static String[] falseValues = {
        "no", "0", "false"
    };
    
    private String[] trueWords = trueValues;
    private String[] falseWords = falseValues;

    static {
        new BooleanOptionType();
    }

    /**
     * Return type identifier.
     */
    @Override
    public int getTypeId()
    {
        return 2;
    }

    /**
     * Gets the type name for this option.
     * This is the string that describes the value.
     * @return The type - <u>boolean</u>.
     * @see #getTypeId()
     */
    @Override
    public String getTypeName()
    {
        return "boolean";
    }

    /**
     * Parses the string, returning false if it is null.
     * @param s the string to be parsed
     * @see #parseBooleanOrDefault(String, boolean)
     */
    public static boolean parseBoolean(String s) {
        return parseBooleanOrDefault(s, false);
    }

    /**
     * Parses the string and returns the value. "1" and "yes" are
     * accepted as true, everything else goes to Boolean.valueOf(String).
     * @param s the boolean value to be parsed
     * @returns defaultValue if the string is null
     * @see Boolean#valueOf(String)
     */
    public static boolean parseBooleanOrDefault(String s, boolean defaultValue) {

        if (s == null) {
            return defaultValue;
        }
        else if (s.equals("1") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        return Boolean.valueOf(s).booleanValue();
    }

    
    /**
     * Formats the boolean as either the string "true" or "false".
     * @param b A boolean value.
     * @return "true" or "false" as appropriate to the value.
     */
    public static String formatBoolean(boolean b) {
        return b ? "true" : "false";
    }

    
    /**
     * Obtain printable representation of value.
     */
    @Override
    public String format(Object value)
    {
        // A string is returned as given, without checking it with isValid.
        if (value instanceof String)
        {
            return (String)value;
        }
        
        // Anything but a String or a Boolean throws ClassCastException, and null throws
        // NullPointerException.
        return formatBoolean(((Boolean)value).booleanValue());
    }
    
    /**
     * Is string valid representation.
     */
    @Override
    public boolean isValid(String value)
    {
        for (int n = 0; n < this.trueWords.length; n++)
        {
            if (this.trueWords[n].equalsIgnoreCase(value))
            {
                return true;
            }
        }
        
        for (int n = 0; n < this.falseWords.length; n++)
        {
            if (this.falseWords[n].equalsIgnoreCase(value))
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Get type description.
     */
    @Override
    public String describe()
    {        
        String description = "Boolean value where true is one of [";
        
        for (int n = 0; n < this.trueWords.length; n++)
        {
            if (n > 0)
            {
                description = description + ",";
            }
            
            description = description + this.trueWords[n];
        }
        
        description = description + "] and false is one of [";
        
        for (int n = 0; n < this.falseWords.length; n++)
        {
            if (n > 0)
            {
                description = description + ",";
            }
            
            description = description + this.falseWords[n];
        }
        
        return description + "]";
    }
    
    /**
     * @return Boolean.class
     */
    @Override
    public Class getValueClass()
    {
        return Boolean.class;
    }
}
