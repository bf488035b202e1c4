/*
 * Action factory whose build method wraps the given XML element in a new ToNewAction.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.xml.xpath.ExSyntaxError;

public final class ToNewActionFactory extends ActionFactory {
    @Override
    public final QueryParser build(XmlElement element) throws ExSyntaxError {
        return new ToNewAction(element);
    }
}
