/*
 * Action factory whose build method wraps the given XML element in a new StyleAction.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.xml.xpath.ExSyntaxError;

public final class StyleActionFactory extends ActionFactory {
    @Override
    public final QueryParser build(XmlElement element) throws ExSyntaxError {
        return new StyleAction(element);
    }
}
