package archive;

import java.util.Stack;

/**
 * This class is responsible for managing a set of cached text buffers which
 * are sized by char length, starting with 64 chars each.
 */
public final class StringBufferPool
{
  public static synchronized TextBuffer borrow()
  {
    // Plain borrow always asks for 64 chars.
    return borrowSized(64);
  }
  
  /**
   * Every borrow must be matched by exactly one release so borrowCount stays balanced.
   */
  public static synchronized TextBuffer borrowSized(int requestedSize)
  {
    // Pop off stack if exists, otherwise create new
    TextBuffer tb;
    if (pool.empty())
      tb = new TextBuffer(requestedSize);
    else
    {
      // A pooled buffer may have had another size before. reset applies the requested size.
      tb = (TextBuffer) pool.pop();
      
      // Reuse with the requested size
      tb.reset(requestedSize, 0);
    }
    
    borrowCount++;
    return tb;
  }
  
  public static synchronized void release(TextBuffer tb)
  {
    try
    {
      // Clear and push back onto the pool
      
      if (borrowCount == 0) throw new Exception("Too many StringBufferPool.put");
      borrowCount--;
      
      tb.clear();
      
      pool.push(tb);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  /**
   * newSize must be at least chars.length or arraycopy throws. charCount grows by the difference,
   * for example +64 when going from 64 to 128.
   */
  static synchronized char[] resizeChars(char[] chars, int newSize)
  {
    char[] newChars = new char[newSize];
    
    if (chars == null || chars.length <= 0)
      ;
    else
    {
      System.arraycopy(chars, 0, newChars, 0, chars.length);
      charCount -= chars.length;
    }
    
    charCount += newChars.length;
    
    return newChars;
  }
  
  // Pool of cached objects of type TextBuffer
  private static Stack pool = new Stack();
  
  // Count of borrows that are outstanding, i.e. haven't been returned to pool
  private static int borrowCount = 0;
  
  // Total size in chars of allocated buffers
  private static int charCount = 0;
}
