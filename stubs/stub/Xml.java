// A stand-in for the data-management server, written for this project's tests (not the real server).
package stub;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** The few XML helpers the stand-in needs: parse, read children, escape and write back. */
final class Xml {

    private Xml() {
    }

    static Element parse(byte[] bytes) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    }

    /** The child elements of e called name (all of them when name is null). */
    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        if (e == null) {
            return list;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || n.getNodeName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of the first child element called name, or null. */
    static String value(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static String attr(Element e, String name) {
        return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
    }

    static String esc(Object o) {
        String s = String.valueOf(o);
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** An element with escaped text: el("size", 3) gives {@code <size>3</size>}. */
    static String el(String name, Object text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    /** Writes the node (element or text) back as XML. */
    static void write(Node n, StringBuilder out) {
        if (!(n instanceof Element)) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                out.append(esc(n.getNodeValue()));
            }
            return;
        }
        out.append('<').append(n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            out.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(esc(attrs.item(i).getNodeValue())).append('"');
        }
        out.append('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            write(c, out);
        }
        out.append("</").append(n.getNodeName()).append('>');
    }
}
