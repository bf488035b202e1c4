/*
 * A "field" toolkit component read from an XML element. create makes one instance per element,
 * parseChildren takes only actions, and getDepth reports 5, which is deeper than the 3 of line and
 * panel components.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class FieldComponent extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "field";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new FieldComponent(element);
    }

    @Override
    public final int getDepth() {
        return 5;
    }

    @Override
    protected final void parseChildren(XmlElement element) throws ActionFactory.ExUnknownAction, ExSyntaxError {
        parseActions(element);
    }

    public FieldComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
        // A null element stops after the superclass constructor.
        if (element == null) return;
        element.selectString("label");
        element.selectString("value");
    }
}
