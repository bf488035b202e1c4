package archive;

import javax.xml.XMLConstants;

/**
 * The namespace URIs written for element prefixes that no open element declares.
 */
public final class NamespaceResolver
{
  /**
   * "xml" is the XML namespace; any other prefix is given the URI "urn:" followed by the prefix.
   */
  public static String resolve(String prefix)
  {
    if(XMLConstants.XML_NS_PREFIX.equals(prefix))
      return XMLConstants.XML_NS_URI;
    return "urn:" + prefix;
  }
}
