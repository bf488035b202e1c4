/*
 * Compiles a path string into an XPathPattern by recursive descent over one shared cursor. compile
 * makes a parser per path; compileSteps reads steps and separators, predicate joins bracketed
 * conditions, and condition reads a name, an operator and a literal. Every helper moves pos
 * forward past what it read, and every syntax error reports the pos where reading stopped. For
 * example, "a/b[@id='x']" gives NodeStep a, then NodeStep b with an AttributeCondition on id with
 * operator 1 and value x.
 */
package arc.xml.xpath.parser;

import arc.xml.xpath.ExSyntaxError;
import archive.AndFilter;
import archive.AttributeCondition;
import archive.AttributeStep;
import archive.ElementCondition;
import archive.NodeStep;
import archive.XPathFilter;
import archive.XPathPattern;

import java.util.Vector;

/**
 * Compiles a path into an XPathPattern. Grammar:
 * <pre>
 * path      := step ('/' step)* ['/' '@' name] | '@' name
 * step      := (name | '*') ['[' condition ('and' condition)* ']']
 * condition := ('@' (name | '*') | name) ('=' | '!=') literal
 * literal   := 'text' | "text" | number
 * </pre>
 * A name may have a namespace prefix ("prefix:name").
 */
public final class XPathCompiler
{
  private final String path;
  /**
   * Cursor into path shared by all helpers; it only moves forward and is the position error()
   * reports.
   */
  private int pos = 0;

  private XPathCompiler(String path)
  {
    this.path = path;
  }

  /**
   * An empty or null path gives a pattern with no steps.
   */
  public static XPathPattern compile(String path) throws ExSyntaxError
  {
    XPathPattern pattern = new XPathPattern();
    if(path != null && path.length() > 0)
      new XPathCompiler(path).compileSteps(pattern);
    return pattern;
  }

  private void compileSteps(XPathPattern pattern) throws ExSyntaxError
  {
    while(true)
    {
      if(accept('@'))
      {
        pattern.addStep(new AttributeStep(name()));
        // For "@b/c", name() stops at the slash, so pos is 2 of 4 and this throws at position 2.
        if(pos < path.length()) throw error("an attribute must be the last step");
        return;
      }
      String name = accept('*') ? "*" : name();
      XPathFilter filter = null;
      if(accept('['))
      {
        filter = predicate();
        expect(']');
      }
      pattern.addStep(new NodeStep(name, filter));
      // Spaces are skipped only inside brackets, so "a /b" fails expect('/') at position 1. A
      // trailing "a/" passes the slash, then name() throws at the end.
      if(pos == path.length()) return;
      expect('/');
    }
  }

  private XPathFilter predicate() throws ExSyntaxError
  {
    Vector filters = new Vector();
    filters.add(condition());
    // Checked right after condition() skipped trailing spaces; no space is needed after "and"
    // because condition() skips leading ones.
    while(path.startsWith("and", pos))
    {
      pos += 3;
      filters.add(condition());
    }
    return filters.size() == 1 ? (XPathFilter)filters.get(0) : new AndFilter(filters);
  }

  private XPathFilter condition() throws ExSyntaxError
  {
    skipSpaces();
    boolean attribute = accept('@');
    String name = attribute && accept('*') ? "*" : name();
    skipSpaces();
    int operator;
    // Operator codes handed to the condition classes: 1 for '=', 2 for '!='.
    if(accept('='))
      operator = 1;
    else if(accept('!'))
    {
      expect('=');
      operator = 2;
    }
    else
      throw error("expected '=' or '!='");
    skipSpaces();
    String value = literal();
    skipSpaces();
    return attribute ? new AttributeCondition(name, operator, value) : new ElementCondition(name, operator, value);
  }

  private String literal() throws ExSyntaxError
  {
    if(pos < path.length() && (path.charAt(pos) == '\'' || path.charAt(pos) == '"'))
    {
      // No escapes: the string ends at the next matching quote, so 'a"b' yields a"b.
      int end = path.indexOf(path.charAt(pos), pos+1);
      if(end == -1) throw error("unterminated string");
      String value = path.substring(pos+1, end);
      pos = end+1;
      return value;
    }
    int start = pos;
    // The run is kept as text without parsing, so "-1.5" and also "1-." both pass.
    while(pos < path.length() && (Character.isDigit(path.charAt(pos)) || path.charAt(pos) == '.' || path.charAt(pos) == '-'))
      pos++;
    if(pos == start) throw error("expected a quoted string or a number");
    return path.substring(start, pos);
  }

  private String name() throws ExSyntaxError
  {
    int start = pos;
    while(pos < path.length() && (Character.isLetterOrDigit(path.charAt(pos)) || "-_.:".indexOf(path.charAt(pos)) != -1))
      pos++;
    if(pos == start) throw error("expected a name");
    return path.substring(start, pos);
  }

  private void skipSpaces()
  {
    while(pos < path.length() && Character.isWhitespace(path.charAt(pos)))
      pos++;
  }

  private boolean accept(char c)
  {
    if(pos < path.length() && path.charAt(pos) == c)
    {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) throws ExSyntaxError
  {
    if(!accept(c)) throw error("expected '" + c + "'");
  }

  private ExSyntaxError error(String msg)
  {
    return new ExSyntaxError(path, pos, msg);
  }
}
