package app.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the game's XML: a tag is the name of a direct child element of the given element.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	public static Document parse(final String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * Direct child elements in document order; text nodes are skipped.
	 */
	public static List<Element> getChildElements(final Element parent) {
		List<Element> elements = new ArrayList<Element>();
		if (parent != null) {
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					elements.add((Element) node);
				}
			}
		}
		return elements;
	}

	public static List<Element> getChildren(final String tag, final Element parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Element element : getChildElements(parent)) {
			if (element.getTagName().equals(tag)) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * The first child element with the tag, or null.
	 */
	public static Element getChild(final String tag, final Element parent) {
		List<Element> elements = getChildren(tag, parent);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The text of the first child with the tag: null when there is none, "" when it is empty.
	 */
	public static String getString(final String tag, final Element parent) {
		Element element = getChild(tag, parent);
		return element == null ? null : element.getTextContent();
	}

	public static String getText(final String tag, final Element parent) {
		return getString(tag, parent);
	}

	/**
	 * 0 when the tag is missing, as in saves written before the tag existed.
	 */
	public static int getInt(final String tag, final Element parent) {
		String text = getString(tag, parent);
		return text == null ? 0 : Integer.parseInt(text.trim());
	}

	public static boolean getBoolean(final String tag, final Element parent) {
		return Boolean.parseBoolean(getString(tag, parent));
	}

	public static List<Integer> getIntList(final String tag, final Element parent) {
		List<Integer> values = new ArrayList<Integer>();
		for (Element element : getChildren(tag, parent)) {
			values.add(Integer.parseInt(element.getTextContent().trim()));
		}
		return values;
	}

	public static String getAttribute(final String name, final Element element) {
		return element.getAttribute(name);
	}

	public static int getIntAttribute(final String name, final Element element) {
		return Integer.parseInt(element.getAttribute(name));
	}
}
