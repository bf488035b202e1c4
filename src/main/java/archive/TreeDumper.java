package archive;

import java.io.PrintStream;
import java.util.Vector;

/**
 * This class is for debugging <code>XmlElement</code> trees, it writes
 * the children of a given node to text, one node per line, indented by
 * depth.
 * <p>
 * This class provides some control over format, specifically the following
 * are editable properties;
 * <ul>
 * <li><code>childrenPrefix</code> - Optional text written on its own line
 * before the children of a node.
 * <li><code>childrenSuffix</code> - Optional text written on its own line
 * after the children of a node. This is only given for nodes that have
 * children.
 * <li><code>lineSuffix</code> - Optional text written before each line break.
 * </ul>
 */
public final class TreeDumper
{
  // Private fields.
  private PrintStream out;
  /**
   * These three are fixed; only the public fields below can be changed by callers.
   */
  private String indentUnit           = "    ";
  private String nameSeparator        = ":";
  private String optionPrefix         = "-";
  public  String childrenPrefix       = null;
  public  String childrenSuffix       = null;
  public  String lineSuffix           = null;

  private Vector pending              = null;
  private String label                = null;


  /**
   * Creates a <code>TreeDumper</code> that writes to the given
   * <code>out</code> stream.
   * 
   * @param out a <code>PrintStream</code> that receives the text.
   */
  public TreeDumper(PrintStream out)
  {
    this.out = out;
  }

  /**
   * Writes the children of the given node, and theirs, to the stream.
   * Nothing is written for a 'null' node.
   */
  public final void dump(XmlElement xml)
  {
    if (xml==null)
      return;
    // The root itself is never written; its children start one indent unit deep.
    dumpChildren(xml.children, 1);
  }

  private void dumpChildren(Vector children, int indent)
  {
    if (children==null)
      return;
    for (int i=0; i<children.size(); i++)
    {
      XmlElement child = (XmlElement)children.get(i);
      indent(indent);
      // Each line is the ':' separator and the qualified name, e.g. "    :item".
      out.print(nameSeparator+child.qualifiedName);
      if (child.attributes!=null)
      {
        for (KeyValueAttribute at : (Vector<KeyValueAttribute>)child.attributes)
        {
          out.print(" ");
          String value = at.getValue();
          // The result is unused; the value is written as it is.
          value.startsWith(optionPrefix);
          // Attributes are written as -name "value", with no escaping of the value.
          out.print(optionPrefix+at.qualifiedName+" \""+value+"\"");
        }
      }
      if (child.formatValue(null)!=null)
      {
        String value = child.formatValue(null);
        // A value starting with '-' gets a leading space, e.g. "-5" becomes " -5".
        if (value.startsWith("-"))
          value = " "+value;
        out.print(" \""+value+"\"");
      }
      newline();
      Vector grand = child.children;
      if (grand!=null)
      {
        // The prefix and suffix use the parent's indent and are written whenever the children
        // vector is non-null, even if it is empty.
        if (childrenPrefix!=null)
        {
          indent(indent);
          out.print(childrenPrefix);
          newline();
        }
        dumpChildren(grand, indent+1);
        if (childrenSuffix!=null)
        {
          indent(indent);
          out.print(childrenSuffix);
          newline();
        }
      }
    }
  }

  private void newline()
  {
    if (lineSuffix!=null)
      out.print(lineSuffix);
    // The line break is always "\n", whatever the platform.
    out.print("\n");
  }

  private void indent(int indent)
  {
    // A null indent unit turns off indentation entirely.
    if (indentUnit!=null)
    {
      for (int i=0; i<indent; i++)
        out.print(indentUnit);
    }
  }
}
