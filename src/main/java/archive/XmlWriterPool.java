/*
 * Recycles in-memory XML writers on a shared static stack: acquire pops one or builds one with a
 * 32 KB buffer, and release resets a writer and pushes it back.
 */
package archive;

import java.util.Stack;

public final class XmlWriterPool
{
  public static synchronized StringXmlWriter acquire()
  {
    StringXmlWriter ret;
    
    if (pool.empty())
    {
      ret = new StringXmlWriter(32768); poolReady = true;
    }
    else
      ret = (StringXmlWriter)pool.pop();
    
    return ret;
  }

  public static synchronized void release(StringXmlWriter inUse)
  {
    if (inUse==null)
      return;

    // Writers are pooled only after acquire has created one; until then, released writers are
    // dropped.
    if (poolReady)
    {
      try
      {
        // If reset or push throws, the writer is silently not pooled.
        inUse.reset();
        pool.push(inUse);
      }
      catch (Throwable e)
      {
        // Abort.
      }
    }
  }

  private static Stack pool = new Stack();
  private static boolean poolReady = false;
}
