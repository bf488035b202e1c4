/*
 * A "panel" toolkit component that only hands its element to the superclass. create makes a new
 * instance per element, and getDepth reports 3, the same as LineComponent and less than
 * FieldComponent's 5.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class PanelComponent extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "panel";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new PanelComponent(element);
    }

    @Override
    public final int getDepth() {
        return 3;
    }

    public PanelComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
    }
}
