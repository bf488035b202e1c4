package archive;

import arc.xml.XmlDoc;

import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A wrapper for a namespace-aware SAX parser that collects the parser's warnings and errors
 * so they can be reported in the thrown ExParseError.
 */
public final class XmlParser implements ErrorHandler
{
  //................................................................................................

  private SAXParser parser;
  /**
   * One parser, collector and handler per instance, all reset on every parse, so an instance
   * parses one document at a time.
   */
  private ErrorCollector errors;
  private SaxDocBuilder handler;

  //................................................................................................

  public XmlParser() throws ParserConfigurationException, SAXException
  {
    super();
    final SAXParserFactory factory = SAXParserFactory.newInstance();

    // Turn on namespace awareness for the parser
    factory.setNamespaceAware(true);
    // Do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    this.parser = factory.newSAXParser();
    this.errors = new ErrorCollector();
    this.parser.getXMLReader().setErrorHandler(this);
    this.handler = new SaxDocBuilder();
  }

  //................................................................................................

  /**
   * Reads a document from the character stream and assembles it into an element tree for the
   * given document. Parse failures are reported as ExParseError, using the first collected
   * parser message if there is one.
   * 
   * @param in the character stream to read
   * @return the root of the XML tree.
   */
  public final XmlElement parse(Reader in, XmlDoc owningDoc) throws XmlDoc.ExParseError
  {
    // Adapt the java.io.Reader so we can use it with the SAX parser
    final InputSource xmlSource = new InputSource(in);
    xmlSource.setEncoding("UTF-8");
    try
    {
      this.handler.setDocument(owningDoc);
      final ErrorCollector errors = this.errors;
      // Clears messages and counts left from an earlier parse so they can't be reported for this
      // document.
      if(errors.messages != null)
      {
        errors.messages.clear();
        errors.warningCount = 0;
        errors.errorCount = 0;
        errors.fatalCount = 0;
      }
      try
      {
        // Any failure, including runtime errors from the handler, becomes ExParseError.
        // Parsed through the reader so that this parser stays its error handler.
        this.parser.getXMLReader().setContentHandler(this.handler);
        this.parser.getXMLReader().parse(xmlSource);
      }
      catch(Throwable t)
      {
        // might have a specific message for the XML parse error
        String msg = this.errors.firstMessage();
        // If not, use the exception's message
        if(msg == null) msg = t.getMessage();
        throw new XmlDoc.ExParseError(msg);
      }
      // The root is read before the finally block resets the handler.
      return this.handler.getRootElement();
    }
    finally
    {
      // Resets the handler even after a failed parse, ready for the next call.
      this.handler.reset();
    }
  }

  //------------------------------------ Callback methods --------------------------------------

  /**
   * Save specific error messages for incorporating in the thrown ExParseError
   */
  public final void warning(SAXParseException ex)
  {
    // Location text reads like "line 3: column 14".
    final String location = "line " + ex.getLineNumber() + ": column " + ex.getColumnNumber();
    this.errors.addWarning(location, ex.getLocalizedMessage());
  }

  public final void error(SAXParseException ex)
  {
    final String location = "line " + ex.getLineNumber() + ": column " + ex.getColumnNumber();
    this.errors.addError(location, ex.getLocalizedMessage());
  }

  public final void fatalError(SAXParseException ex)
  {
    final String location = "line " + ex.getLineNumber() + ": column " + ex.getColumnNumber();
    this.errors.addFatal(location, ex.getLocalizedMessage());
  }
}
