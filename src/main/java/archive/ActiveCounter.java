/*
 * Keeps one process-wide counter; both updates lock the class, so concurrent increments and
 * decrements are not lost.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public final class ActiveCounter
{
  private static int count = 0;
  private static Map countSubs = new HashMap();

  public static synchronized void increment()
  {
    ++count;
  }

  public static synchronized void decrement()
  {
    --count;
  }
}
