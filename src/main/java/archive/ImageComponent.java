/*
 * An "image" toolkit component built from an XML element. create makes a new instance per element,
 * and ButtonComponent builds one for its nested image child.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class ImageComponent extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "image";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new ImageComponent(element);
    }

    public ImageComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
        // A null element stops after the superclass constructor and skips the attribute lookups.
        if (element == null) return;
        element.selectString("@source");
        element.selectString("@rollover");
    }
}
