/*
 * Builds a GUI component from an XML element: the constructor reads attributes, takes the next id
 * from a shared counter, sets width and layout, then parseChildren turns each child element into
 * an action through ActionFactory or a nested component through ComponentFactory. Subclasses
 * supply create and getTypeName; children and actions stay null until their first entry is added.
 */
package archive;

import arc.gui.toolkit.ActionFactory;
import arc.gui.toolkit.ComponentFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.util.Collection;
import java.util.Vector;

public abstract class ToolkitComponent {
    private Collection children;
    int width;
    private int layout;
    private Collection actions;

    /**
     * Both lists are reset first, so a second call replaces earlier results; a child named
     * "action" in any letter case becomes an action, every other child a component, kept in
     * document order.
     */
    protected void parseChildren(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        children = null;
        actions = null;
        Collection childElements = element.children;
        if (childElements == null) return;
        if (childElements.size() == 0) return;
        for (XmlElement child : (Collection<XmlElement>) childElements) {
            if (child.name.equalsIgnoreCase("action")) {
                addAction(ActionFactory.create(child));
            } else {
                ToolkitComponent component = ComponentFactory.create(child);
                if (children == null) children = new Vector();
                // Layout-dependent placement only reads the current child count.
                switch (layout) {
                    case 1:
                        children.size();
                        break;
                    case 2:
                        children.size();
                        break;
                }
                children.add(component);
            }
        }
        return;
    }

    public abstract String getTypeName();

    /**
     * Leaves the component list alone and rebuilds only the actions, from whatever
     * selectNodes("action") returns; a null result leaves actions null.
     */
    protected final void parseActions(XmlElement element) throws ActionFactory.ExUnknownAction, ExSyntaxError {
        actions = null;
        Collection actionElements = element.selectNodes("action");
        if (actionElements == null) return;
        for (XmlElement actionElement : (Collection<XmlElement>) actionElements) addAction(ActionFactory.create(actionElement));
    }

    private static int idCounter = 0;

    /**
     * Synchronized because idCounter is static and shared by all components; the first call
     * returns 0, the next 1.
     */
    private static synchronized int nextId() {
        return idCounter++;
    }

    public abstract ToolkitComponent create(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError;

    public int getDepth() {
        return 9;
    }

    private void addAction(QueryParser action) {
        if (actions == null) actions = new Vector();
        actions.add(action);
    }

    /**
     * A null element skips everything, leaving width 0, layout 0 and no children or actions.
     */
    public ToolkitComponent(XmlElement element) throws ActionFactory.ExUnknownAction, ComponentFactory.ExUnknownComponent, XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        if (element == null) return;
        nextId();
        element.selectString("@title");
        element.selectString("@style");
        element.selectString("@active-style");
        children = null;
        element.selectIntOr("@row", -1);
        element.selectIntOr("@column", -1);
        width = element.selectIntOr("@width", -1);
        element.selectIntOr("@height", -1);
        new MarginSpec(element);
        final String anchor = element.selectString("@anchor");
        if (anchor == null || !anchor.equalsIgnoreCase("center") && !anchor.equalsIgnoreCase("northeast")
                && !anchor.equalsIgnoreCase("northwest") && !anchor.equalsIgnoreCase("north")
                && !anchor.equalsIgnoreCase("southeast") && !anchor.equalsIgnoreCase("southwest")
                && !anchor.equalsIgnoreCase("south") && !anchor.equalsIgnoreCase("east") && !anchor.equalsIgnoreCase("west")) {
            this.getDepth();
        }
        final String layoutName = element.selectString("@layout");
        // Names are compared ignoring case: missing or "any" gives 0, "horizontal" 1, "vertical"
        // 2; any other name leaves layout as it was, 0 for a new object.
        if (layoutName == null) layout = 0; else if (layoutName.equalsIgnoreCase("any")) layout = 0; else if (layoutName.equalsIgnoreCase("horizontal")) layout = 1; else if (layoutName.equalsIgnoreCase("vertical")) layout = 2;
        element.selectString("@tip");
        element.selectBooleanOr("@resize", true);
        // Runs last because parseChildren switches on layout for each child component.
        this.parseChildren(element);
    }
}
