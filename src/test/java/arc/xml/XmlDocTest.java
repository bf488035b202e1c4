/*
 * Tests parsing XML into an element tree and writing it back, path selection and creation,
 * building a document through DocWriter, parse and path errors, element equality, and element
 * definitions. Most tests start from the parse helper. It parses into a fresh XmlDoc and returns
 * the root, so changes made by one test never reach another.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.*;

import arc.xml.xpath.ExSyntaxError;
import archive.AttributeDefinition;
import archive.ConstantOptionType;
import archive.DocWriter;
import archive.ElementDefinition;
import archive.StringType;
import archive.XmlElement;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

class XmlDocTest
{
  /**
   * Fixture: root a with x=1, a b whose text holds an escaped '<', an empty c, and two d elements
   * told apart by y (2 and 3) and by their e values v and w.
   */
  static final String XML = "<a x=\"1\"><b>t &lt; u</b><c/><d y=\"2\"><e>v</e></d><d y=\"3\"><e>w</e></d></a>";

  /**
   * Returns the root of a new document, so each call gives an independent tree that a test may
   * change.
   */
  static XmlElement parse(String xml) throws Exception
  {
    XmlDoc doc = new XmlDoc();
    doc.parse(xml);
    return doc.root();
  }

  @Test
  void parsedDocumentWritesBackTheSameXml() throws Exception
  {
    XmlDoc doc = new XmlDoc();
    // The input has newlines and indentation between elements, yet the output equals XML, so
    // whitespace-only text between elements is dropped while &lt; is written back escaped.
    doc.parse("<a x=\"1\">\n  <b>t &lt; u</b>\n  <c/><d y=\"2\"><e>v</e></d><d y=\"3\"><e>w</e></d>\n</a>");
    assertEquals(XML, doc.toString());
  }

  @Test
  void compiledPathsSelectValuesElementsAndCounts() throws Exception
  {
    XmlElement root = parse(XML);
    assertEquals("t < u", root.selectString("b"));
    // Although it starts with '/', the path is taken from root a: /d reaches the first d, whose y
    // is 2.
    assertEquals("2", root.selectString("/d/@y"));
    assertEquals("[v, w]", root.selectValues("/d/e/").toString());
    // != drops the d with y=2, leaving only the e of the second d.
    assertEquals("[w]", root.selectValues("d[@y!='2']/e").toString());
    assertEquals("3", root.selectNodes("*[e='w']").get(0).selectString("@y"));
    assertEquals(1, root.selectNodes("d[@y='2' and e='v']").size());
    // No match yields null rather than an empty list.
    assertNull(root.selectNodes("d[@y='2' and e='w']"));
    // @* compares any attribute; b and c have none, so only the two d elements (y=2, y=3) qualify:
    // 2.
    assertEquals(2, root.selectNodes("*[@*!='1']").size());
  }

  @Test
  void simplePathsSelectAndCreate() throws Exception
  {
    XmlElement root = parse(XML);
    // selectOrCreate counts indices from zero, so d[1] is the second d, with y=3.
    assertEquals("3", root.selectOrCreate("d[1]", false).selectString("@y"));
    assertEquals("3", root.selectOrCreate("d[e='w']", false).selectString("@y"));
    // With no index, d resolves to the first d, whose e is v, so the predicate fails; choosing
    // d[1] first, as on the next line, finds w.
    assertNull(root.selectOrCreate("d/e[.='w']", false));
    assertEquals("w", root.selectOrCreate("d[1]/e[.='w']", false).getValue());
    // With create false a missing path gives null; with true, the next line adds f and g at the
    // end of a.
    assertNull(root.selectOrCreate("f/g", false));
    root.selectOrCreate("f/g", true).setValue("new");
    assertTrue(root.toString().endsWith("<f><g>new</g></f></a>"));
  }

  @Test
  void removingASelectedElementRemovesThatElement() throws Exception
  {
    XmlElement root = parse("<a><b><c>1</c></b><b><c>2</c></b></a>");
    // The predicate picks the second b; selectNode's result is cast because it is typed as a node.
    XmlElement b = (XmlElement)root.selectNode("b[c='2']");
    b.getParent().removeChild(b);
    assertEquals("<a><b><c>1</c></b></a>", root.toString());
  }

  @Test
  void docMakerBuildsDocumentThroughDocWriter() throws Exception
  {
    XmlDocMaker dm = new XmlDocMaker("root");
    DocWriter w = new DocWriter(dm);
    // Attributes come as name/value pairs; b, whose value is null, is left out, and & is written
    // as &#38;.
    w.writeFullElement("id", new String[] {"a", "1", "b", null}, "x & y");
    w.startElement("sub", null);
    w.writeIntElement("n", 3);
    w.endElement();
    // With false, writeNode copies p's child q but not p itself, going by the expected output.
    w.writeNode(parse("<p><q/></p>"), false);
    assertEquals("<root><id a=\"1\">x &#38; y</id><sub><n>3</n></sub><q/></root>", dm.root().toString());
  }

  @Test
  void malformedDocumentGivesParseErrorWithItsLine()
  {
    XmlDoc.ExParseError e = assertThrows(XmlDoc.ExParseError.class, () -> new XmlDoc().parse("<a>\n<b>\n</a>"));
    assertTrue(e.getMessage().contains("line 3"), e.getMessage());
  }

  @Test
  void invalidPathsGiveSyntaxErrors() throws Exception
  {
    XmlElement root = parse(XML);
    // An unclosed predicate, a missing right-hand value and a child step after an attribute step
    // all fail in the compiled path syntax.
    assertThrows(ExSyntaxError.class, () -> root.selectNodes("d[@y='2'"));
    assertThrows(ExSyntaxError.class, () -> root.selectString("d[@y=]"));
    assertThrows(ExSyntaxError.class, () -> root.selectString("@y/d"));
    // selectOrCreate uses its own simpler syntax and exception; an unquoted value is refused
    // there.
    assertThrows(XmlDoc.ExInvalidPathSyntax.class, () -> root.selectOrCreate("d[@y=2]", false));
    assertThrows(XmlDoc.ExInvalidPathSyntax.class, () -> root.selectOrCreate("d[@y='2'", false));
  }

  @Test
  void equalElementsHaveTheSameNamesAndValues() throws Exception
  {
    assertEquals(parse("<a x=\"1\"><b>v</b></a>"), parse("<a x=\"1\"><b>v</b></a>"));
    assertNotEquals(parse("<a x=\"1\">v</a>"), parse("<a x=\"1\">w</a>"));
    assertNotEquals(parse("<a><b>v</b></a>"), parse("<a><c>v</c></a>"));
    XmlElement a = parse("<a x=\"1\"/>");
    // equals returns false instead of throwing for null or another type, on both elements and
    // attributes.
    assertFalse(a.equals(null) || a.equals("a") || a.findAttribute("x").equals(null) || a.findAttribute("x").equals("x"));
  }

  @Test
  void createdElementsHaveTheirParent() throws Exception
  {
    XmlElement root = parse(XML);
    XmlElement g = root.selectOrCreate("f/g", true);
    // Both created levels are linked to their parents up to root.
    assertSame(root, g.getParent().getParent());
  }

  @Test
  void definitionsValidateAndSelect() throws Exception
  {
    XmlDocDefinition doc = new XmlDocDefinition();
    ElementDefinition item = new ElementDefinition("item", StringType.DEFAULT, null, 0, 1);
    item.addAttribute(new AttributeDefinition("kind", new ConstantOptionType("a"), null, 1));
    item.addAttribute(new AttributeDefinition("note", StringType.DEFAULT, null, 0));
    ElementDefinition other = new ElementDefinition("item", StringType.DEFAULT, null, 0, 1);
    other.addAttribute(new AttributeDefinition("kind", new ConstantOptionType("b"), null, 1));
    ElementDefinition group = new ElementDefinition("group", null, null, 0, 1);
    doc.addElement(item);
    doc.addElement(other);
    doc.addElement(group);
    doc.validate(parse("<d><item kind=\"a\">1</item><group/></d>"));
    // From group, ../ moves to the document definition, and the predicate picks other, the item
    // made with option b.
    assertSame(other, group.selectChild("../item[@kind='b']"));
    assertTrue(group.matchesDefinition(new ElementDefinition("group", null, null, 0, 1)));

    ElementDefinition self = new ElementDefinition("s", StringType.DEFAULT, null, 0, 1);
    ElementDefinition same = new ElementDefinition("s", StringType.DEFAULT, null, 0, 1);
    // Each definition holds itself as a child, so matching, hashing and equality must stop despite
    // the cycle.
    self.addChild(self);
    same.addChild(same);
    assertTrue(self.matchesDefinition(same));
    HashSet set = new HashSet();
    set.add(self);
    // The set lookup finds same, so hashCode and equals agree for the two cyclic definitions; a
    // definition never equals a String of its name.
    assertTrue(set.contains(same) && !self.equals("s"));
  }
}
