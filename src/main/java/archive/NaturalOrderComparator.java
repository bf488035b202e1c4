package archive;

import java.util.Comparator;

/**
 * Comparator ordering numeric strings by value and after non-numeric strings.
 */

public final class NaturalOrderComparator implements Comparator {
  
  /**
   * Compares two numeric strings according to natural order. If one of the arguments
   * is numeric, then it will always be greater the non-numeric one. When both are
   * numeric, they are sorted according to their numeric representation.
   * 
   * @param stringA First value.
   * @param stringB Second value.
   * @return Greater, equal or smaller.
   */
  public final int compareValues(String stringA, String stringB) {
    int result;
    
    boolean objectANumeric = SortedFileCursor.isNumeric(stringA);
    boolean objectBNumeric = SortedFileCursor.isNumeric(stringB);
    
    if(objectANumeric && objectBNumeric) {
      // Compare the numeric values
      long valueA = Long.parseLong(stringA);
      long valueB = Long.parseLong(stringB);
      
      // Explicit comparisons avoid the overflow that subtracting two longs could cause. "10" sorts
      // after "9" here, though text order would put it first.
      if(valueA == valueB) {
        result = 0;
      }
      else if(valueA < valueB) {
        result = -1;
      }
      else {
        result = 1;
      }
    }
    else if(objectANumeric) {
      // Numeric values sort after text
      result = 1;
    }
    else if(objectBNumeric) {
      // Numeric values sort after text
      result = -1;
    }
    else {
      // Compare text.
      result = stringA.compareTo(stringB);
    }
    
    return result;
  }
  
  public final int compare(Object o1, Object o2) {
    // Only String arguments are accepted; anything else throws ClassCastException.
    return compareValues((String)o1, (String)o2);
  }
}
