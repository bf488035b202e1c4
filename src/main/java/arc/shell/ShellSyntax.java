/*
 * Turns shell command arguments into a list of CommandCall elements written as ':name -opt val
 * value < nested >', and can render such a list as an XML result tree. parseArgs joins the
 * arguments into one string, and parseElements tokenizes it with Parser, recursing at each '<'.
 * addElements walks the calls into XmlElements. Syntax errors surface as ExSyntax carrying the
 * character position where the bad token starts.
 */
package arc.shell;

import archive.ArgToken;
import archive.CommandCall;
import archive.KeyValueAttribute;
import archive.StringBufferPool;
import archive.TextBuffer;
import archive.XmlElement;
import arc.utils.Parser;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides common syntax functions for the shell.
 */
public class ShellSyntax {

	/**
	 * Parse command arguments into a set of call elements.
	 * 
	 * @see CommandCall
	 */
	public static Vector parseArgs(String[] args, int skip) {
		// Returns null when args is null or holds nothing past the first skip entries, e.g. skip 1
		// with a single argument.
		if (args == null || args.length <= skip) {
			return null;
		}
		
		String cmd = null;
		// The borrowed buffer goes back to the pool in the finally block even if appending fails.
		TextBuffer tbGen = StringBufferPool.borrow();
		try {
			for (int i = skip; i < args.length; i++) {
				if (args[i] == null) {
					continue;
				}
				
				if (i > skip) {
					tbGen.append(' ');
				}
				
				boolean appendedLeadingQuote = false;
				// With more than one argument, an argument that contains a space and is not
				// already quoted is wrapped in quotes so the parser keeps it as one token; e.g.
				// [':a', 'b c'] with skip 0 joins to ':a "b c"'. A single argument is passed
				// through unquoted.
				if (args.length - skip > 1
						&& args[i].indexOf(' ') != -1
				        && !args[i].startsWith("\"")) {
					tbGen.append('"');
					appendedLeadingQuote = true;
				}
				
				tbGen.append(args[i]);
				
				if (appendedLeadingQuote) {
					tbGen.append('"');
				}
			}
			cmd = tbGen.toString();
		} finally {
			StringBufferPool.release(tbGen);
		}
		
		// Parse arguments. Check for elements first.
		Parser elemParser = new Parser(new StringReader(cmd));
		return parseElements(cmd, elemParser, false);
	}
	
	public static XmlElement toResult(Collection elements) {
		if (elements == null) {
			return null;
		}
		XmlElement result = new XmlElement("result");
		addElements(result, elements);
		return result;
	}
	
	/**
	 * Each element starts with a ':name' token and collects tokens until the next ':' token, a '>'
	 * or the end of input. A '-opt' token takes the following token as its value. Plain tokens are
	 * joined with spaces into the value, and a quoted token replaces the value and ends the
	 * element. For example ':file -type xml a b' gives name file, opts [type, xml] and value 'a
	 * b'.
	 */
	private static Vector parseElements(String string, Parser p, boolean nested) {
		try {
			Vector elements = new Vector();
			String name = null;
			String value = null;

			Vector opts = null;
			Vector elems = null;
			int pos = 0;
			String next = null;
			boolean done = false;
			while (!done) {
				if (next == null) {
					// pos is taken before each read so that ExSyntax points at the start of the
					// offending token.
					pos = p.position;
					next = p.readUntil(new char[] {' ', '\n'});
					if (next == null) {
						break;
					}
				}
				
				// Check for nesting
				if (next.equals(">")) {
					if (!nested) {
						throw new ExSyntax(string, pos,
								"unexpected end of element '>'");
					}
					break;
				}

				// First check for element name.
				String sVal = next;
				if (next.charAt(0) != ':') {
					throw new ExSyntax(string, pos,
							"expected element name in the form ':name'. Found '" + sVal + "'");
				}

				name = sVal.substring(1);
				for (;;) {
					pos = p.position;
					ArgToken pt = null;
					try {
						pt = p.nextToken();
					} catch (Parser.ExMissingLeadingQuote e) {
						throw new ExSyntax(string, pos, e.getMessage());
					} catch (Parser.ExMissingClosingQuote e) {
						throw new ExSyntax(string, pos, e.getMessage());
					}
					// Running out of tokens ends parsing normally at the top level, but inside a
					// nested list it means the closing '>' never came.
					if (pt == null) {
						// Check for premature end of elements.
						if (nested) {
							throw new ExSyntax(string, pos,
								"missing closing '>'");
						}
						done = true;
						break;
					}
					
					sVal = pt.value;
					if (pt.quoted) {
						// Add a quoted value.
						value = sVal;
						next = null;
						break;
					}
					
					// Check if dash.
					boolean supplied = false;
					if (sVal.charAt(0) == '-') {
						String opt = sVal.substring(1);
						if (opts == null) {
							opts = new Vector();
						}
						opts.add(opt);

						pos = p.position;
						try {
							pt = p.nextToken();
						} catch (Parser.ExMissingLeadingQuote e) {
							throw new ExSyntax(string, pos,
								"missing leading quote");
						} catch (Parser.ExMissingClosingQuote e) {
							throw new ExSyntax(string, pos,
								"missing closing quote");
						}
						
						if (pt == null) {
							throw new ExSyntax(string, pos,
								"missing value for qualifier");
						}

						sVal = pt.value;
						// An unquoted token starting with ':' or '-' is the next element or
						// option, so the qualifier has no value; a quoted token such as "-x" is
						// still accepted as the value.
						if (!pt.quoted
								&& (sVal.charAt(0) == ':'
										|| sVal.charAt(0) == '-')) {
							throw new ExSyntax(string, pos,
								"missing value for qualifier");
						}
						opts.add(sVal);
					} else
					// Detect escape sequence.
					if (sVal.equals("\\\\<")) {
						supplied = true;
						sVal = "<";
					} else
					if (sVal.equals("\\\\>")) {
						supplied = true;
						sVal = ">";
					} else
					if (sVal.equals(":")) {
						// Definitely include colons.
						supplied = true;
						sVal = ":";
					} else
					// Element
					if (sVal.charAt(0) == ':') {
						next = sVal;
						break;
					} else
					// Nested elements.
					if (sVal.equals("<")) {
						// The nested call consumes tokens up to and including its closing '>', so
						// parsing here resumes after it; a second '<' in the same element replaces
						// elems.
						elems = parseElements(string, p, true);
					} else
					// Closing tag.
					if (sVal.equals(">")) {
						// Check for nesting
						if (!nested) {
							throw new ExSyntax(string, pos,
								"unexpected end of element '>'");
						}
						done = true;
						break;
					}
					else {
						supplied = true;
					}
					
					// Set value, if supplied.
					if (supplied) {
						if (value == null) {
							value = sVal;
						} else {
							value = value + " " + sVal;
						}
					}
				}
				
				// opts alternates option names and values, and addElements relies on that order
				// when it reads pairs.
				String[] opt = null;
				if (opts != null) {
					opt = new String[opts.size()];
					opts.copyInto(opt);
				}
				CommandCall elem = new CommandCall(name, opt, value, elems);
				elements.add(elem);
				name = null;
				value = null;
				opts = null;
				elems = null;
			}
			return elements;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	private static void addElements(XmlElement parent, Collection elements) {
		if (elements == null) {
			return;
		}
		Iterator i = elements.iterator();
		while (i.hasNext()) {
			CommandCall ce = (CommandCall) i.next();
			XmlElement e = new XmlElement(ce.name, ce.path);
			if (ce.arguments != null) {
				// Arguments are read in pairs, so [type, xml] becomes the attribute type=xml.
				for (int a = 0; a < ce.arguments.length; a+=2) {
					e.addAttribute(
						new KeyValueAttribute(ce.arguments[a], ce.arguments[a+1]));
				}
			}
			parent.addChild(e);

			addElements(e, ce.options);
		}
	}

	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * A syntax error in shell arguments, at a position in the argument text.
	 */
	public static class ExSyntax extends Exception {
		public ExSyntax(String text, int pos, String msg) {
			super("syntax error at position " + pos + " in '" + text + "': " + msg);
		}
	}
}
