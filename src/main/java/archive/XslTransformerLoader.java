package archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Loads XSL transformers using the custom URI resolver implementation.
 */
public class XslTransformerLoader
{
  /**
   * Loads the given stylesheet and returns the corresponding transformer.
   * 
   * @param stylesheet The absolute URL for the stylesheet.
   */
  public Transformer load(String stylesheet)
    throws IOException, TransformerException
  {
    // Stream the XSL from the URL.
    URL url = new URL(stylesheet);
    URLConnection conn = url.openConnection();
    InputStream inStream = conn.getInputStream();
    try
    {
      // The parser reads the bytes itself, so the encoding declared in the stylesheet applies.
      StreamSource xslSource = new StreamSource(inStream);
      // The system id lets relative includes and imports resolve against the stylesheet URL.
      xslSource.setSystemId(stylesheet);
      TransformerFactory factory = TransformerFactory.newInstance();
      factory.setURIResolver(new UrlResolver());
      ErrorCollector errors = new ErrorCollector();
      factory.setErrorListener(new LoggingErrorListener(errors));
      try
      {
        return factory.newTransformer(xslSource);
      }
      catch (Throwable e)
      {
        // Any failure is replaced by the collected messages; the original exception is not
        // attached.
        throw new TransformerException(errors.getMessage());
      }
    }
    finally
    {
      // The stream is closed whether or not compilation succeeded.
      inStream.close();
    }
  }
}
