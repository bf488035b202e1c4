/*
 * Action built from an XML element that reads the element's style value after the QueryParser
 * setup.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;

public final class StyleAction extends QueryParser {
    public StyleAction(XmlElement element) throws ExSyntaxError {
        super(element);
        element.selectString("style");
    }
}
