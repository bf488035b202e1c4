package archive;

/**
* An immutable MIME type.
*/

public final class MimeTypeValue implements MimeType, Comparable {
  
  private String text;
  
  /**
   * Creates a new MIMEType instance from a string.
   * @param text Text representation.
   */
  public MimeTypeValue(String text) {
    this.text = text;
    
    // AssertionError is thrown explicitly, so the check applies even when assertions are disabled.
    if(text == null || text.length() == 0) throw new AssertionError("MIME type cannot be null or empty");
  }
  
  /**
   * Returns the hash code.
   * @return Hash code.
   */
  @Override
  public final int hashCode() {
    // Hashes the text, consistent with equals for MimeType arguments, which also compares text.
    return text.hashCode();
  }
  
  /**
   * Compares the text of another MimeType, or the string form of any other
   * object, to the text of this one. Returns false for null.
   * @return True if equal, else false.
   */
  @Override
  public final boolean equals(Object o) {
    if(o == null) return false;
    
    if(o instanceof MimeType) {
      MimeType type = (MimeType)o;
      return text.equals(type.getText());
    }
    
    // Any other object is compared by its string form, so a MimeTypeValue for "text/plain" equals
    // the String "text/plain".
    return text.equals(o.toString());
  }
  
  /**
   * Returns the text value.
   * @return Text string.
   */
  public final String getText() {
    return text;
  }
  
  /**
   * Returns the parent of this MIME type or null if this is a root type.
   */
  public final MimeType getParent() {
    // The parent is the text before the first slash: "image/png" gives "image", and "image" gives
    // null.
    int index = text.indexOf('/');
    if(index == -1) return null;
    return new MimeTypeValue(text.substring(0, index));
  }
  
  /**
   * Returns this MIME type as text.
   * @return Text representation of this MIME type.
   */
  @Override
  public final String toString() {
    return text;
  }
  
  public final int compareTo(Object o) {
    // Non-MimeType arguments throw ClassCastException. Ordering is case-sensitive String order.
    MimeType mimeTypeB = (MimeType)o;
    
    String textA = this.text;
    String textB = mimeTypeB.getText();
    
    return textA.compareTo(textB);
  }
}
