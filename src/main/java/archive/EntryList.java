package archive;

import java.util.List;
import java.util.Vector;

/**
 * Collects HostEntry objects in a list created on the first add.
 */
public final class EntryList
{
  private List entries = null;

  public final void addEntry(HostEntry entry) 
  {
    if (entries == null)
      entries = new Vector();
    
    entries.add(entry);
  }
}
