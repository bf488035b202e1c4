package arc.xml;

import archive.XmlElement;
import archive.XmlParser;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * An XML document: the element tree read by parse.
 */
public class XmlDoc
{
  /**
   * A document that could not be parsed. The command and the source text, when set, are given
   * in the message.
   */
  public static class ExParseError extends Exception
  {
    private String command;
    private String source;

    public ExParseError(String msg)
    {
      super(msg);
    }

    public void setCommand(String command)
    {
      this.command = command;
    }

    public void setSource(String source)
    {
      this.source = source;
    }

    @Override
    public String getMessage()
    {
      String msg = "XML parse error: " + super.getMessage();
      if(command != null) msg = command + ": " + msg;
      if(source != null) msg += "\nin document: " + source;
      return msg;
    }
  }

  /**
   * A path that does not follow the path syntax.
   */
  public static class ExInvalidPathSyntax extends Exception
  {
    public ExInvalidPathSyntax(String path, String msg)
    {
      super("Invalid path '" + path + "': " + msg);
    }
  }

  private XmlElement root;

  public XmlDoc()
  {
  }

  public void parse(Reader in) throws ExParseError, ParserConfigurationException, SAXException
  {
    root = new XmlParser().parse(in, this);
  }

  public void parse(String xml) throws ExParseError, ParserConfigurationException, SAXException
  {
    parse(new StringReader(xml));
  }

  public XmlElement root()
  {
    return root;
  }

  /**
   * Whitespace-only text is not kept as an element value.
   */
  public boolean ignoreWhitespace()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return root == null ? null : root.toString();
  }
}
