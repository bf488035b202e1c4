package archive;

/**
 * It declares no members; subclasses gain only this type.
 */
public abstract class ArchiveFormat {
}
