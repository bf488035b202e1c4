/*
 * Action built from an XML element that reads a "to" value and a "new" flag, passing false as the
 * fallback for the flag.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;

public final class ToNewAction extends QueryParser {
    public ToNewAction(XmlElement element) throws ExSyntaxError {
        super(element);
        element.selectString("to");
        element.selectBooleanOr("new", false);
    }
}
