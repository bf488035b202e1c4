package archive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves stylesheet references for an XSLT transformer by opening the target URL and returning a
 * stream source whose system id is the resolved URL. Absolute file, http and https references are
 * used as given. Others keep the base URL's protocol, host and port, with a path built from the
 * reference.
 */
public final class UrlResolver implements URIResolver {

	public UrlResolver() {
	}

	public final Source resolve(String href, String base)
			throws TransformerException {

		try {

			URL resolved;

			String lowerHref = href.toLowerCase();

			// The prefix check ignores case, so HTTP:/ and Https:/ also count as absolute.
			if (lowerHref.startsWith("file:/") ||
					lowerHref.startsWith("http:/") || 
					lowerHref.startsWith("https:/")
					) {

				// An absolute URL. Ignore the base.
				resolved = new URL(href);

			} else {

				// A relative URL. Prepend the base collection

				URL baseURL = new URL(base);

				String baseFile = href;

				int colon;

				// A reference with a leading slash or any colon is used as the path as written;
				// otherwise it is joined under the base path and normalized with PathNormalizer.
				if (!baseFile.startsWith("/") &&
						(colon = baseFile.indexOf(':')) == -1) {

					String basePath = PathNormalizer.splitPath(baseURL.getFile(), '/', true).key;
					String resolvedPath = PathNormalizer.joinPath(basePath, href, "/");
					resolvedPath = PathNormalizer.normalizePath(resolvedPath, "/", ".", "..");
					baseFile = resolvedPath;
				}

				resolved = new URL(baseURL.getProtocol(), baseURL.getHost(), baseURL.getPort(), baseFile);
			}

			URLConnection resource = resolved.openConnection();
			InputStream in = resource.getInputStream();
			StreamSource xsl = new StreamSource(new InputStreamReader(in));
			xsl.setSystemId(resolved.toString());

			return xsl;

		} catch (Throwable ex) {
			// Any failure, including a null href from toLowerCase or a malformed base, becomes a
			// TransformerException wrapping the cause.
			throw new TransformerException(ex.getMessage(), ex);
		}

	}

	
}
