/*
 * Wraps a string and orders labels by plain String ordering; a null label makes compareTo throw
 * NullPointerException.
 */
package archive;

public final class Label implements Comparable
{
  private String label;
  
  public Label(String label) {
    this.label = label;
  }
  
  public final String getLabel() {
    return label;
  }
  
  public final String toString() {
    return label;
  }
  
  public final int compareTo(Object obj) {
    Label other = (Label) obj;
    return label.compareTo(other.label);
  }
}
