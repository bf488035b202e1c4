/*
 * Toolkit component with the type name "window", built from an XML element entirely by the
 * ToolkitComponent constructor. create returns a new WindowElement for another element, so an
 * existing instance can be used to make more windows.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

/**
 * No getDepth override, so windows use the depth inherited from ToolkitComponent.
 */
public final class WindowElement extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "window";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new WindowElement(element);
    }

    public WindowElement(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
    }
}
