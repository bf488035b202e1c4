/*
 * A "line" toolkit component that only hands its element to the superclass. create makes a new
 * instance per element, and getDepth reports 3, like PanelComponent.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class LineComponent extends ToolkitComponent {
    /**
     * Adds no reading of its own; everything comes from the superclass.
     */
    public LineComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
    }

    @Override
    public final String getTypeName() {
        return "line";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new LineComponent(element);
    }

    @Override
    public final int getDepth() {
        return 3;
    }
}
