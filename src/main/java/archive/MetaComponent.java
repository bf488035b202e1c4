/*
 * A "meta" toolkit component whose create makes a new instance per element.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class MetaComponent extends ToolkitComponent {
    @Override
    public final String getTypeName() {
        return "meta";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new MetaComponent(element);
    }

    public MetaComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        // The element is not passed on: the superclass always receives null, so nothing from the
        // element is read.
        super(null);
    }
}
