// Stand-in for the host program's XMLHandler: parses with the JDK's SAX parser and hands each
// element's events to the handler of its ElementDesc, which starts as its parent's handler.
package uk.co.telredex.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler {
	public static class ElementDesc {
		public ElementHandler handler;
	}

	public void handle(Reader reader, ElementHandler root) throws IOException, SAXException {
		Stack<ElementDesc> stack = new Stack<ElementDesc>();
		DefaultHandler dispatcher = new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attrs)
					throws SAXException {
				ElementDesc parent = stack.isEmpty() ? null : stack.peek();
				ElementDesc desc = new ElementDesc();
				desc.handler = parent == null ? root : parent.handler;
				stack.push(desc);
				try {
					desc.handler.processStartOfElement(qName, attrs, parent, desc, stack);
				} catch (Exception e) {
					throw wrap(e);
				}
			}

			public void characters(char[] chars, int start, int length) throws SAXException {
				ElementDesc desc = stack.peek();
				try {
					desc.handler.processCharacters(chars, start, length, desc, stack);
				} catch (Exception e) {
					throw wrap(e);
				}
			}

			public void endElement(String uri, String localName, String qName) throws SAXException {
				ElementDesc desc = stack.peek();
				ElementDesc parent = stack.size() > 1 ? stack.get(stack.size() - 2) : null;
				try {
					desc.handler.processEndOfElement(qName, parent, desc, stack);
				} catch (Exception e) {
					throw wrap(e);
				}
				stack.pop();
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), dispatcher);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	private static SAXException wrap(Exception e) {
		return e instanceof SAXException ? (SAXException) e : new SAXException(e);
	}
}
