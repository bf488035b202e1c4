/*
 * Returns the locale stored for the current thread, or the JVM default when the thread has none.
 */
package archive;

import java.util.Locale;

public final class ThreadLocale
{
  public static Locale getLocale()
  {
    Locale locale = (Locale)localeHolder.get();
    if (locale == null)
      locale = Locale.getDefault();
    return locale;
  }

  private static ThreadLocal localeHolder = new ThreadLocal();
}
