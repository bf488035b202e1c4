package archive;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for getting MAC address of running machine.
 */
public final class MacAddress
{
  /**
   * Returns the first MAC address found.
   * 
   * @return MAC address in colon delimited form.
   */
  public static synchronized String getMacAddress()
  {
    // Empty list means no lookup produced a usable address, so callers must handle null.
    Vector macAddresses = getMacAddresses();
    if (macAddresses.isEmpty()) return null;
    
    // Order is bundled binary output, then the OS-specific command, then ipconfig, so the first
    // entry comes from the first source that produced any.
    return (String) macAddresses.get(0);
  }
  
  /**
   * Returns a list of MAC addresses found.
   * 
   * @return Vector of MAC addresses as strings in colon delimited form.
   */
  private static synchronized Vector getMacAddresses()
  {
    // Results are cached for the life of the class. The same Vector is returned each time, so
    // changes made by a caller change the cache.
    if (loaded) return macAddresses;
    // Set before the lookups so that a failed or empty lookup is not retried on later calls.
    loaded = true;
    
    // Try using the bundled binary to get the MAC addresses
    String info = null;
    try
    {
      long timeout = -1;
      String name = "GetMACAddresses";
      IndexedName execNameIndex;
      // A null result or a non-zero index both count as failure and fall through to the OS
      // commands.
      if ((execNameIndex = R.runBundledBinary(name, null)) == null)
        info = null;
      else if (execNameIndex.index != 0) // error
        info = null;
      else
        info = execNameIndex.name;
      if (info != null)
      {
        // The binary output is split on whitespace, one address per token, and added as is.
        StringTokenizer st = new StringTokenizer(info);
        
        while (st.hasMoreTokens())
        {
          String mac = st.nextToken();
          
          macAddresses.add(mac);
        }
      }
    }
    catch (Throwable e)
    {
      // Do nothing
    }
    
    // If no MAC addresses found so far, try the operating system specific commands
    if (macAddresses.isEmpty())
    {
      Vector addresses = null;
      // Only these os.name values get a command here. Any other platform, including Windows, goes
      // straight to the ipconfig step.
      String osName = System.getProperty("os.name");
      if (osName.equalsIgnoreCase("AIX"))
        addresses = readNetstatLinkAddresses();
      else
        if (osName.equalsIgnoreCase("Linux"))
          addresses = readIfconfigHwaddr();
        else
        if ((osName.equalsIgnoreCase("Solaris")) || (osName.startsWith("Mac OS")))
          addresses = readIfconfigEther();
        else
        if (osName.equalsIgnoreCase("Irix"))
          addresses = readNetstatAddresses();
      
      // Each reader returns null rather than an empty Vector when it finds nothing.
      if (addresses != null)
        macAddresses.addAll(addresses);
    }
    
    // Otherwise try ipconfig, as used on Windows
    if (macAddresses.isEmpty())
    {
      Vector addresses;
      // Runs on any platform once the earlier steps found nothing, not only on Windows.
      if ((addresses = readIpconfigAddresses()) != null) macAddresses.addAll(addresses);
    }
    
    // Now remove any invalid addresses
    for (int i = 0; i < macAddresses.size(); i++)
    {
      String mac = (String) macAddresses.get(i);
      // Step i back after removing so the element shifted into slot i is also checked.
      if (mac.equals("00:00:00:00:00:00")) macAddresses.remove(i--);
    }
    
    return macAddresses;
  }
  
  /**
   * Returns null if ipconfig cannot run or reports no "Physical Address" lines.
   */
  private static Vector readIpconfigAddresses()
  {
    Vector ipconfigMacAddresses = null;
    
    try
    {
      // Use ipconfig /all to find info about the network interfaces, including the MAC address
      String command = "cmd.exe /c ipconfig /all";
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      
      while ((line = br.readLine()) != null) // while not at end
      {
        // If line contains a MAC address, read it
        if (line.indexOf("Physical Address") > 0)
        {
          // Takes the first colon on the line, which follows the label.
          int pos = line.indexOf(":");
          // Skips the colon and the single character after it.
          line = line.substring(pos + 2).trim();
          // Only dashes are replaced. Case and digit count are kept as ipconfig prints them.
          line = line.replace('-', ':'); // convert from "00-50-56-C0-00-08" to "00:50:56:C0:00:08" format
          if (ipconfigMacAddresses == null) ipconfigMacAddresses = new Vector(4);
          ipconfigMacAddresses.add(line);
        }
      }
      
      br.close();
    }
    catch (Throwable t)
    {
      // Do nothing
    }
    
    return ipconfigMacAddresses;
  }
  
  // Use ifconfig -a to find info about the network interfaces, including the MAC address
  private static Vector readIfconfigHwaddr()
  {
    // Returns null when nothing matches or the command fails.
    Vector macAddresses = null;
    
    try
    {
      String command = "/sbin/ifconfig -a";
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      
      while ((line = br.readLine()) != null) // while not at end
      {
        // A match at column 0 is ignored, since only pos > 0 is accepted.
        int pos = line.indexOf("HWaddr");
        if (pos > 0)
        {
          // 7 is "HWaddr" (6 chars) plus the separator after it. The rest of the line is kept
          // after trimming.
          line = line.substring(pos + 7).trim();
          if (macAddresses == null) macAddresses = new Vector(4);
          macAddresses.add(line);
        }
      }
      
      br.close();
    }
    catch (Throwable t)
    {
      // Do nothing
    }
    
    return macAddresses;
  }
  
  // Use ifconfig -a to find info about the network interfaces, including the MAC address
  private static Vector readIfconfigEther()
  {
    // Returns null when nothing matches or the command fails.
    Vector macAddresses = null;
    
    try
    {
      String command = "/sbin/ifconfig -a";
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      
      while ((line = br.readLine()) != null) // while not at end
      {
        // Only the first "ether" on the line is used, and never at column 0.
        int pos = line.indexOf("ether");
        if (pos > 0)
        {
          // 6 is "ether" (5 chars) plus one separator. For example, "0:50:56:c0:0:8" becomes
          // "00:50:56:C0:00:08".
          line = line.substring(pos + 6).trim();
          line = normalizeMac(line, ":");
          if (macAddresses == null) macAddresses = new Vector(4);
          macAddresses.add(line);
        }
      }
      
      br.close();
    }
    catch (Throwable t)
    {
      // Do nothing
    }
    
    return macAddresses;
  }
  
  /**
   * Requires exactly two hex digits per byte, so a match is always 17 characters long.
   */
  private static Pattern colonMacPattern = Pattern.compile("\\p{XDigit}\\p{XDigit}:"
      + "\\p{XDigit}\\p{XDigit}:"
      + "\\p{XDigit}\\p{XDigit}:"
      + "\\p{XDigit}\\p{XDigit}:"
      + "\\p{XDigit}\\p{XDigit}:"
      + "\\p{XDigit}\\p{XDigit}");
  
  private static Vector readNetstatAddresses()
  {
    Vector macAddresses = null;
    
    try
    {
      // Run netstat to find list of network interfaces and their addresses
      String command = "netstat -ian";
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      
      while ((line = br.readLine()) != null) // while not at end
      {
        Matcher m = colonMacPattern.matcher(line);
        if (m.find())
        {
          int start = m.start();
          // extract MAC address
          line = line.substring(start, start + "00:00:00:00:00:00".length());
          if (macAddresses == null) macAddresses = new Vector(4);
          macAddresses.add(line);
        }
      }
      
      br.close();
    }
    catch (Throwable t)
    {
      // Do nothing
    }
    
    return macAddresses;
  }
  
  /**
   * Each "." here matches any single character, not only a dot. Bytes may have 1 or 2 digits.
   */
  private static Pattern dashMacPattern = Pattern.compile("\\p{XDigit}{1,2}.\\p{XDigit}{1,2}."
      + "\\p{XDigit}{1,2}.\\p{XDigit}{1,2}."
      + "\\p{XDigit}{1,2}.\\p{XDigit}{1,2}");
  
  private static Vector readNetstatLinkAddresses()
  {
    Vector macAddresses = null;
    
    try
    {
      // Run netstat to find list of network interfaces and their addresses
      String command = "netstat -in";
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      
      while ((line = br.readLine()) != null) // while not at end
      {
        // e.g. u0c16_0      1500 link#2      a0.13.4.0.0.6    2337211     0   781517     0      0    26520
        // Check it is a link
        int pos = line.indexOf("link#");
        // Only interface lines carrying a link-level address are considered.
        if (pos > 0)
        {
          Matcher m = dashMacPattern.matcher(line);
          
          if (m.find())
          {
            int start = m.start();
            int end = m.end();
            
            // extract and normalize MAC address
            line = line.substring(start, end);
            // For example, "a0.13.4.0.0.6" becomes "A0:13:04:00:00:06".
            line = normalizeMac(line, ".");
            if (macAddresses == null) macAddresses = new Vector(4);
            macAddresses.add(line);
          }
        }
      }
      
      br.close();
    }
    catch (Throwable t)
    {
      // Do nothing
    }
    
    return macAddresses;
  }
  
  /**
   * Returns null if mac has no tokens. Tokens longer than two characters are kept unchanged.
   */
  private static String normalizeMac(String mac, String token)
  {
    String normal = null;
    
    // Split and convert to Mac address form (with leading zeros in hex values)
    // e.g. change from 0:50:56:c0:0:8 to 00:50:56:C0:00:08 format
    StringTokenizer st = new StringTokenizer(mac.toUpperCase(), token);
    while (st.hasMoreTokens())
    {
      String s = st.nextToken(); // next byte, 1 or 2 hex digits
      // Only one-digit bytes are padded.
      if (s.length() == 1) s = "0" + s; // add leading zero, if necessary
      if (normal == null)
        normal = s;
      else
        normal += (":" + s);
    }
    
    return normal;
  }
  
  private static boolean loaded = false;
  private static Vector macAddresses = new Vector(4); // MAC addresses, colon delimited
}
