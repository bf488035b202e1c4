/*
 * Turns an XML element into a toolkit component by looking up a registered prototype under the
 * element's name and asking it to create the result. Prototypes are built with null arguments in
 * the static block and keyed by their own getTypeName. An element is therefore recognised only
 * when its name equals a registered type name.
 */
package arc.gui.toolkit;

import archive.ButtonComponent;
import archive.ToolkitComponent;
import archive.FieldComponent;
import archive.ImageComponent;
import archive.LineComponent;
import archive.MetaComponent;
import archive.PanelComponent;
import archive.ShimElement;
import archive.TextElement;
import archive.WindowElement;
import archive.XmlElement;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.util.HashMap;
import java.util.Map;

public final class ComponentFactory {

	public static class ExUnknownComponent extends Exception {
		public ExUnknownComponent(String elementName) {
			super("Unknown component: " + elementName);
		}
	}

	public static class ExExists extends Exception {
		public ExExists(String typeName) {
			super("Component type already registered: " + typeName);
		}
	}

	public static ToolkitComponent create(XmlElement config) throws ActionFactory.ExUnknownAction,
																															ComponentFactory.ExUnknownComponent,
																															XmlDoc.ExInvalidPathSyntax,
																															ExSyntaxError {
		// The registered object is shared by every call; what comes back is whatever that
		// prototype's create returns for this config.
		ToolkitComponent component = (ToolkitComponent) registry.get(config.name);
		if(component == null) {
			throw new ComponentFactory.ExUnknownComponent(config.name);
		}
		return component.create(config);
	}

	private static synchronized void register(ToolkitComponent component)
			throws ComponentFactory.ExExists {
		// Two prototypes reporting the same type name make the second registration throw ExExists.
		if(registry.containsKey(component.getTypeName())) {
			throw new ComponentFactory.ExExists(component.getTypeName());
		}
		registry.put(component.getTypeName(), component);
	}


	/**
	 * Declared before the static block because static initializers run in textual order.
	 */
	private static Map registry = new HashMap();

	static {
		// A failing registration is printed and skips every prototype after it in this list.
		try {
			register(new WindowElement(null));
			register(new MetaComponent(null));
			register(new PanelComponent(null));
			register(new ShimElement(null));
			register(new LineComponent(null));
			register(new TextElement(null));
			register(new ImageComponent(null));
			register(new ButtonComponent(null));
			register(new FieldComponent(null));
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

}
