/*
 * Toolkit component with the type name "shim" and a fixed depth of 3, built from an XML element by
 * the ToolkitComponent constructor. create returns a new ShimElement for another element, so any
 * instance can be used to make more.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class ShimElement extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "shim";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new ShimElement(element);
    }

    @Override
    public final int getDepth() {
        return 3;
    }

    public ShimElement(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent
            , XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
    }
}
