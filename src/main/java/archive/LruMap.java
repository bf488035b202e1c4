package archive;

import arc.utils.LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap
{
  
  protected final boolean removeEldestEntry(Map.Entry entry)
  {
    if (size() > 0)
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
}
