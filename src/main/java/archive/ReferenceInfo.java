package archive;

/**
 * The content types of a consumed asset: the logical type and the encapsulation (content) type.
 */
public final class ReferenceInfo
{
    public String logicalType;
    public String contentType;

    public ReferenceInfo(String logicalType, String contentType)
    {
        this.logicalType = logicalType;
        this.contentType = contentType;
    }
}
