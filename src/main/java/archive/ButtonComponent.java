/*
 * Describes a "button" toolkit component read from an XML element. create builds a fresh instance
 * for each element, parseChildren takes only the element's actions, and the constructor keeps any
 * nested image child as an ImageComponent.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public final class ButtonComponent extends ToolkitComponent {
    private ImageComponent image;

    @Override
    public final String getTypeName() {
        return "button";
    }

    @Override
    public final ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        return new ButtonComponent(element);
    }

    @Override
    protected final void parseChildren(XmlElement element) throws ActionFactory.ExUnknownAction, ExSyntaxError {
        parseActions(element);
    }

    public ButtonComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        super(element);
        // A null element stops after the superclass constructor, so image stays null.
        if (element == null) return;
        element.selectString("style/active");
        element.selectString("label");
        final XmlElement imageElement = element.selectOrCreate("image", false);
        // A button without an image child ends with image null rather than a component.
        if (imageElement == null) {
            image = null;
            return;
        }
        image = new ImageComponent(imageElement);
        int imageWidth = image.width;
    }
}
