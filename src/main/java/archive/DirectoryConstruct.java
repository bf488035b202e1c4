package archive;

/**
 * A construct that tests a directory as a whole.
 */
public abstract class DirectoryConstruct extends ProfileConstruct
{
    public DirectoryConstruct(String name)
    {
        super(name);
    }
}
