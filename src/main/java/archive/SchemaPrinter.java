/*
 * Passes read failures from a chunk read task to the owning chunk source's pipe, and prints schema
 * definitions as text indented with tabs. printElements lists a node's attribute and element
 * children, each followed by its restriction, and recurses into element children one level deeper.
 * printRestriction prints the restriction's base, then its entries through printEntries.
 * formatAttributes builds the attribute text placed inside the parentheses.
 */
package archive;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Reports read errors to the pipe of a chunk source, and prints schema
 *  definitions (attributes, elements and restrictions) as indented text.
 *
 */
public class SchemaPrinter {

	/**
	 * Only the one-argument constructor sets this. getStream creates the pipe before building the
	 * printer, so reportError finds both in place.
	 */
	ArchiveChunkSource owner;

	/**
	 * setError wakes blocked readers, so their next read throws an IOException that wraps this
	 * failure.
	 */
	public void reportError(Throwable t) {
         owner.pipe.setError(t);
	}


    SchemaPrinter(ArchiveChunkSource owner) {
    	this.owner = owner;

    }

    public SchemaPrinter() {
    }

	public static void printElements(XmlElement element, PrintStream out, int lvl) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {

		Collection attributes = element.selectNodes("attribute");

		if(attributes != null) {

	        for(Iterator i = attributes.iterator(); i.hasNext();) {

	        	XmlElement attribute = (XmlElement) i.next();

	            for(int j=0;j<lvl;j++) {
	            	out.print("\t");
	            }

	        	// Attribute lines start with '-' and element lines with ':'. For example, an
	        	// attribute named id with type=string and default 0 prints "-id (type=string,
	        	// default='0') " followed by its description.
	        	String name = '-' + attribute.findAttribute("name").getValue() + " (";

	            name += formatAttributes(attribute.attributes);

	            String defval = attribute.selectString("value[@as='default']");

	            if(defval != null) {
	            	name += ", default='" + defval + "'";
	            }

	            name += ") ";

	            XmlElement description = attribute.selectOrCreate("description",false);

	            if(description != null) {
	                name += description.formatValue(null);
	            }

	            out.println(name);

	            printRestriction(attribute,out,lvl+1);
	        }
		}

		Collection elements = element.selectNodes("element");

		if(elements != null) {

	        for(Iterator i = elements.iterator(); i.hasNext();) {

	        	XmlElement child = (XmlElement) i.next();

	            for(int j=0;j<lvl;j++) {
	            	out.print("\t");
	            }

	        	String name =  ':' + child.findAttribute("name").getValue() + " (";

	            name += formatAttributes(child.attributes);

	            String defval = child.selectString("value[@as='default']");

	            if(defval != null) {
	            	name += ", default='" + defval + "'";
	            }

	            name += ") ";

	            XmlElement description = child.selectOrCreate("description",false);

	            if(description != null) {
	                name += description.formatValue(null);
	            }

	            out.println(name);

	            printRestriction(child,out,lvl+1);

	            // Nested element definitions print one level deeper, below their parent's own
	            // restriction.
	            printElements(child,out,lvl+1);

	        }

		}
    }

	/**
	 * Joins every attribute except name and description as key=value, with ", " between them. The
	 * first flag keeps the separator off the front: name, type=int, max=5 gives "type=int, max=5".
	 */
	public static String formatAttributes(Collection attributes) {

		String text = "";

    	boolean first = true;

        for(Iterator j = attributes.iterator(); j.hasNext();) {

            KeyValueAttribute attr = (KeyValueAttribute) j.next();

            // "name" and "description" are printed elsewhere

            if(attr.localName.equals("name")) { continue; }

            if(attr.localName.equals("description")) { continue; }

            if(!first) {
               text += ", ";
            }

            text += attr.localName + "=" + attr.getValue();

            first = false;

        }

        return text;

	}

	public static void printRestriction(XmlElement element, PrintStream out, int lvl) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {

        XmlElement restriction = element.selectOrCreate("restriction",false);

        // Nothing is printed when there is no restriction child or the restriction has no children
        // list.
        if(restriction == null) return;

        Vector restrictions = restriction.children;

        if(restrictions == null) return;

        for(int j=0;j<lvl;j++) {
        	out.print("\t");
        }

        out.println("restriction (" + restriction.selectString("@base") + ")");

        printEntries(restriction,out,lvl+1);
    }

	public static void printEntries(XmlElement element, PrintStream out, int lvl) {

		Collection children = element.children;

		if(children == null) return;

		for(Iterator i = children.iterator(); i.hasNext();) {

           XmlElement child = (XmlElement) i.next();

           for(int j=0;j<lvl;j++) {
        	   out.print("\t");
           }

           String name = ':' + child.name;

           Collection attributes = child.attributes;

           if(attributes != null) {

            name += " (";

            boolean first = true;

             // Unlike formatAttributes, this prints every attribute, separated by single spaces. A
             // child with no attributes list gets no parentheses.
             for(Iterator j = attributes.iterator(); j.hasNext();) {

            	 if(first) {
            		 first = false;
            	 } else {
            		 name += ' ';
            	 }

            	 KeyValueAttribute attr = (KeyValueAttribute) j.next();

            	 name += attr.localName + "=" + attr.getValue();
             }

             name += ')';
           }

           out.println(name + " " + child.formatValue(null));
		}
    }
} // SchemaPrinter
