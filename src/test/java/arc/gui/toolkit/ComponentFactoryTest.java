/*
 * A window nesting panels, text, buttons, fields and actions builds into a WindowElement, while an
 * unknown element name or action type fails with its own exception.
 */
package arc.gui.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import arc.xml.XmlDoc;
import archive.WindowElement;
import archive.XmlElement;

import org.junit.jupiter.api.Test;

class ComponentFactoryTest
{
  static XmlElement parse(String xml) throws Exception
  {
    XmlDoc doc = new XmlDoc();
    doc.parse(xml);
    return doc.root();
  }

  @Test
  void componentsAndActionsAreBuiltFromTheirDescription() throws Exception
  {
    assertInstanceOf(WindowElement.class, ComponentFactory.create(parse(
        "<window title='w'><panel layout='vertical' margin-all='2'><text>hi</text><shim/><line/>"
        + "<button><label>Go</label><image source='a.png'/><action type='navigate'><to>next</to></action></button>"
        + "<field><label>Name</label></field><action type='style'><style>bold</style></action></panel></window>")));
    assertThrows(ComponentFactory.ExUnknownComponent.class, () -> ComponentFactory.create(parse("<window><table/></window>")));
    // The type attribute decides the action; "spin" is not one that ActionFactory knows.
    assertThrows(ActionFactory.ExUnknownAction.class, () -> ComponentFactory.create(parse("<window><action type='spin'/></window>")));
  }
}
