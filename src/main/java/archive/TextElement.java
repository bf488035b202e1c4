/*
 * Toolkit component with the type name "text" and a fixed depth of 5, built from an XML element.
 * create returns a new TextElement for another element.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class TextElement extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "text";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new TextElement(element);
    }

    @Override
    public final int getDepth() {
        return 5;
    }

    public TextElement(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
        // A null element is accepted: the superclass constructor has already been called with it,
        // and only the value formatting below is skipped.
        if(element == null) {
            return;
        }

        element.formatValue(null);
    }
}
