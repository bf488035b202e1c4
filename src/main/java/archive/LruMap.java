package archive;

import arc.utils.LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap
{
  
  /**
   * Keeps at most capacity entries and hands each evicted one to cache.
   */
  public LruMap(LRUCache cache, int capacity)
  {
    this.cache = cache;
    this.capacity = capacity;
  }
  
  protected final boolean removeEldestEntry(Map.Entry entry)
  {
    if (size() > capacity)
    {
      // The eldest entry is handed to LRUCache.touch before LinkedHashMap removes it.
      LRUCache.touch(cache, entry.getKey(), entry.getValue());
      return true; // remove eldest entry
    }
    else
    {
      return false;
    }
  }
  
  private LRUCache cache;
  private int capacity;
}
