package archive;

/**
 * The content types of a consumed asset: name is the logical type, value the encapsulation type.
 */
public final class ReferenceInfo
{
    public String name;
    public String value;

    public ReferenceInfo(String name, String value)
    {
        this.name = name;
        this.value = value;
    }
}
