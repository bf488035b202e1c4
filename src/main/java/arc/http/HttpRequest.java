/*
 * Turns an incoming HTTP request's URI and headers into a request path, query variables and an
 * optional body stream. The constructor reduces the URI to a path, splits off the query, decodes
 * the path and hands the name/value pairs to processArgs. processArgs turns names starting with ::
 * into control settings and the rest into a lower-cased variable map. getContent later exposes the
 * body as a fixed-length stream from Content-Length or as a chunked stream. contentLength caches
 * the parsed header between hasContent and getContent.
 */
package arc.http;

import archive.ArchiveInput;
import archive.AttributeDefinition;
import archive.ChunkedInputStream;
import archive.ComparablePair;
import archive.ElementDefinition;
import archive.EntryBytes;
import archive.HeaderSet;
import archive.LineReader;
import archive.QueryParser;
import archive.HttpVersion;
import archive.StringType;
import archive.WrappedInputStream;
import archive.XmlElement;
import arc.shell.Shell;
import arc.shell.ShellSyntax;
import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class HttpRequest extends HeaderSet {

	private String path;

	public HttpRequest(int status, int result, String header, String uri, HttpVersion version,
	                   Vector headers, LineReader input) throws MalformedURLException {
		super(version, headers);
		this.inputStream = input.input;
		// -1 marks the Content-Length header as not yet read; resolveContentLength replaces it on
		// first use.
		this.contentLength = -1L;
		String url = uri;
		if(url != null) {
			int slash = url.indexOf(":/");
			if(slash != -1) {
				int question = url.indexOf('?');
				if(question == -1 || slash < question) {
					URL u = new URL(url);
					url = u.getPath();
				}
			}
			Collection args = null;
			int question = url.indexOf('?');
			if(question != -1) {
				String query = url.substring(question + 1);
				url = url.substring(0, question);
				args = QueryParser.splitValues(query, '&');
			}
			// Decoding comes after the split, so an encoded '?', '&' or '=' stays part of the path
			// or of a name or value.
			url = QueryParser.decodeUrl(url);
			if((args != null) && (args.size() != 0)) {
				url = processArgs(args, url);
			} else {
				argsDoc = null;
				variables = null;
			}
		}
		// Stays null when the URI was null, and is the ::processor value when processArgs saw one.
		this.path = url;
	}

	public final String toString() {
		return (new StringBuilder()).append(path).append(" ").append(formatVariables()).toString();
	}

	/**
	 * Renders the variables as "[a=1, b=2]" in HashMap order, or as an empty string when there are
	 * none.
	 */
	private String formatVariables() {
		if(variables == null) {
			return "";
		}
		String s = "[";
		boolean primary = true;
		for(Iterator i = variables.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			String value = (String) variables.get(key);
			if(primary) {
				primary = false;
			} else {
				s = s + ", ";
			}
			s += key + "=" + value;
		}
		s += "]";
		return s;
	}

	public final boolean hasContent() {
		// Counts only a declared Content-Length above zero, so a chunked body without that header
		// reports false here.
		if(bodyState != -1) {
			return false;
		} else {
			resolveContentLength();
			return contentLength > 0L;
		}
	}

	public final String getContentType() {
		return getValue("Content-Type");
	}

	public final long getContentLength() {
		String str = getValue("Content-Length");
		if(str == null) {
			return -1L;
		}
		try {
			return Long.parseLong(str);
		} catch(Throwable e) {
			return -1L;
		}
	}

	public final String getCharset() {
		String type = getContentType();
		if(type == null) {
			return null;
		}
		// Takes the text after the case-sensitive "charset=" up to the next ';', e.g. "text/html;
		// charset=UTF-8; x=y" gives "UTF-8".
		int index = type.indexOf("charset=");
		if(index == -1) {
			return null;
		}
		String result = type.substring(index + 8);
		index = result.indexOf(';');
		if(index == -1) {
			return result;
		} else {
			return result.substring(0, index);
		}
	}

	public final ArchiveInput getContent() {
		if(bodyState != -1) {
			return null;
		}
		// Content-Length wins over Transfer-Encoding when both are present.
		if(resolveContentLength()) {
			if(contentLength == 0L) {
				return null;
			}
			body = new EntryBytes(inputStream, contentLength);
			body.setMimeType(getContentType());
			// Leaves contentLength at 0, so later calls return null here and hasContent returns
			// false; the body stream is handed out once.
			contentLength -= contentLength;
			return body;
		}
		String encoding = getValue("Transfer-Encoding");
		if(encoding == null) {
			return null;
		}
		if(!encoding.equalsIgnoreCase("chunked")) {
			return null;
		} else {
			body = new WrappedInputStream(new ChunkedInputStream(inputStream));
			body.setMimeType(getContentType());
			return body;
		}
	}

	/**
	 * Returns whether a length is known. A non-numeric header throws NumberFormatException here,
	 * whereas getContentLength returns -1 for it.
	 */
	private boolean resolveContentLength() {
		if(contentLength == -1L) {
			String contentlength = getValue("Content-Length");
			if(contentlength == null) {
				return false;
			}
			contentLength = Long.parseLong(contentlength);
		}
		return true;
	}

	/**
	 * Parses the whole value as an XML document and returns its root; any failure is rewrapped
	 * with the argument name and value.
	 */
	private static XmlElement parseXmlArg(String name, String value)
		throws ExXmlArgumentSyntax {
		if(value == null) {
			return null;
		}
		try {
			XmlDoc doc = new XmlDoc();
			doc.parse(new StringReader(value));
			return doc.root();
		} catch(Throwable t) {
			throw new ExXmlArgumentSyntax(name, value, t.getMessage());
		}
	}

	private static XmlElement parseShellArg(String name, String value)
			throws ExShellArgumentSyntax {
		if(value == null) {
			return null;
		}
		try {
			// The value is passed as a single-element argument array parsed from index 0, and
			// Shell.toResult converts the resulting list to an element.
			Vector args = ShellSyntax.parseArgs(new String[] {
				value
			}, 0);
			if(value == null) {
				return null;
			} else {
				return Shell.toResult(args);
			}
		} catch(Throwable t) {
			throw new ExShellArgumentSyntax(name, value, t.getMessage());
		}
	}

	private String processArgs(Collection args, String url) {
		try {
			if((args == null) || (args.size() == 0)) {
				return null;
			}
			for(Iterator i = args.iterator(); i.hasNext();) {
				ComparablePair arg = (ComparablePair) i.next();
				// splitValues decodes the values only, so the names are decoded here ("" stays "").
				arg = new ComparablePair(arg.getName().length() == 0 ? "" : QueryParser.decodeUrl(arg.getName()), arg.getValue());
				// Control names are matched case-insensitively. ::sargs and ::xargs share argsDoc,
				// so supplying one after the other also throws.
				if(arg.getName().equalsIgnoreCase("::sargs")) {
					if(argsDoc == null) {
						argsDoc = parseShellArg("::sargs", arg.getValue());
					} else {
						throw new Exception("A ::sargs variable can only be set once.");
					}
				} else if(arg.getName().equalsIgnoreCase("::xargs")) {
					if(argsDoc == null) {
						argsDoc = parseXmlArg("::xargs", arg.getValue());
					} else {
						throw new Exception("An ::xargs variable can only be set once.");
					}
				} else if(arg.getName().equalsIgnoreCase("::response")) {
					responseMode = arg.getValue();
					// The literal value "referrer" is replaced by the Referer header, which may be
					// null.
					if(responseMode.equalsIgnoreCase("referrer")) {
						responseMode = getValue("Referer");
					}
				} else if(arg.getName().equalsIgnoreCase("::processor")) {
					if(variables == null) {
						variables = new HashMap(args.size());
					}
					// Records the path as it stood before this argument under "referrer" and then
					// replaces it, so "/a?::processor=/b" yields path "/b" with referrer "/a".
					variables.put("referrer", url);
					url = arg.getValue();
				} else if(arg.getName().equalsIgnoreCase("::xvars")) {
					addVarArgs("::xvars", arg.getValue(),
											parseXmlArg("::xvars", arg.getValue()));
				} else if(arg.getName().equalsIgnoreCase("::svars")) {
					addVarArgs("::svars", arg.getValue(),
											parseShellArg("::svars", arg.getValue()));
				} else {
					if(variables == null) {
						variables = new HashMap(args.size());
					}
					// Ordinary names are lower-cased and repeats are joined, e.g. "a=1&A=2" stores
					// a as "1, 2"; entries added through addVarArgs replace an existing value
					// instead.
					String duplicate = (String) variables.get(arg.getName().toLowerCase());
					variables.put(arg.getName().toLowerCase(),
												duplicate != null ? duplicate + ", " + arg.getValue()
														 : arg.getValue());
				}
			}
		} catch(Throwable t) {
			// Lets the checked argument exceptions escape the constructor, which declares only
			// MalformedURLException.
			throw rethrowUnchecked(t);
		}
		return url;
	}

	private void addVarArgs(String var, String value, XmlElement vars)
			throws ExVarArgumentSyntax {
		try {
			// The element must match varDefinition, var elements carrying a name attribute. Any
			// failure, including a null element, is reported as ExVarArgumentSyntax.
			varDefinition.validate(vars);
			Vector varList = vars.children;
			if((varList == null) || (varList.size() == 0)) {
				return;
			}
			if(variables == null) {
				variables = new HashMap(varList.size());
			}
			for(int i = 0; i < varList.size(); i++) {
				XmlElement variable = (XmlElement) varList.get(i);
				// Each var's name is lower-cased like the ordinary query variables, and its
				// formatted value becomes the entry.
				variables.put(variable.selectString("@name").toLowerCase(),
											variable.formatValue(null));
			}
		} catch(Throwable e) {
			throw new ExVarArgumentSyntax(var, value, e.getMessage());
		}
	}

	/** A ::xargs or ::xvars value that is not XML. */
	public static class ExXmlArgumentSyntax extends Exception {
		public ExXmlArgumentSyntax(String name, String value, String msg) {
			super("Invalid XML in " + name + "='" + value + "': " + msg);
		}
	}

	/** A ::sargs or ::svars value that is not shell argument syntax. */
	public static class ExShellArgumentSyntax extends Exception {
		public ExShellArgumentSyntax(String name, String value, String msg) {
			super("Invalid shell arguments in " + name + "='" + value + "': " + msg);
		}
	}

	/** A ::xvars or ::svars value that does not define variables. */
	public static class ExVarArgumentSyntax extends Exception {
		public ExVarArgumentSyntax(String name, String value, String msg) {
			super("Invalid variables in " + name + "='" + value + "': " + msg);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}


	private XmlElement argsDoc = null;
	/**
	 * Lower-cased variable name to value; null until a query argument creates it.
	 */
	private Map variables = null;
	private InputStream inputStream;
	private long contentLength;
	private String responseMode = null;
	private ArchiveInput body = null;
	private Vector extraArgs = null;
	private int bodyState = -1;
	private static XmlDocDefinition varDefinition;

	static {
		// Built once when the class loads and used by addVarArgs to check ::xvars and ::svars
		// content.
		varDefinition = new XmlDocDefinition();
		ElementDefinition varElement = new ElementDefinition("var", StringType.DEFAULT, "A variable", 0,
																									Integer.MAX_VALUE);
		varElement.addAttribute(new AttributeDefinition("name", StringType.DEFAULT,
																						 "The name of the variable", 1));
		varDefinition.addElement(varElement);
	}

}
