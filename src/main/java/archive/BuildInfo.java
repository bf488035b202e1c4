/*
 * Loads build details once per JVM from the class-path resource META-INF/AMANIFEST.MF, reading
 * alternating key and value tokens into a sorted map with lower-cased keys. Without the resource
 * it reports a development build with the running JVM version; getValue lower-cases its argument
 * so lookups ignore case.
 */
package archive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class is used to get information about the release build.
 */
public final class BuildInfo
{
  public static synchronized BuildInfo getInstance()
  {
    if (loaded) return instance;
    // Set before loading, so a failed load is not retried and later calls return the same possibly
    // null instance.
    loaded = true;
    
    try
    {
      URL url = new ConstructorMarker().getClass().getResource("/META-INF/AMANIFEST.MF");
      if (url == null)
      {
        // No manifest found, so assume a development build
        instance = new BuildInfo();
        instance.put("version", "development");
        instance.put("target-jvm", System.getProperty("java.vm.version"));
      }
      else
      {
        InputStream is;
        is = url.openStream();
        try
        {
          BuildInfo info = new BuildInfo();
          TokenReader tr = new TokenReader(new InputStreamReader(is));
          
          while (tr.hasNext())
          {
            if (tr.pending) tr.readToken(false);
            tr.pending = true;
            String key = tr.token;
            tr.readToken(true);
            String value = tr.token;
            // Keys are stored lower-cased to match the lower-casing in getValue.
            info.put(key.toLowerCase(), value);
          }
          
          // Assigned only after every pair is read, so an exception mid-read leaves instance null.
          instance = info;
        }
        finally
        {
          is.close();
        }
      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    
    return instance;
  }
  
  public final String getValue(String key)
  {
    return (String) properties.get(key.toLowerCase());
  }
  
  public final Collection getKeys()
  {
    return properties.keySet();
  }
  
  private BuildInfo()
  {
  }
  
  private void put(String key, String value)
  {
    properties.put(key, value);
  }
  
  private static boolean loaded = false;
  private static BuildInfo instance = null;
  private Map properties = new TreeMap();
}
