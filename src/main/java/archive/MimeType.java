package archive;

/**
 * Interface implemented by MIME type objects.
 */

public interface MimeType {
  
  /**
   * Returns the text value of this MIME type.
   * @return Text value.
   */
  public String getText();
  
  /**
   * Returns the Parent object of this MIME type. Returns
   * null if this is a root MIME type.
   * @return Parent object or null if none.
   */
  public MimeType getParent();
}
