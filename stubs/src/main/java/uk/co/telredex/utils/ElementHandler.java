// Stand-in for the host program's ElementHandler interface: receives the SAX events that XMLHandler
// dispatches through its ElementDesc stack.
package uk.co.telredex.utils;

import java.util.Stack;

import org.xml.sax.Attributes;

public interface ElementHandler {
	void processStartOfElement(String name, Attributes attrs, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception;

	void processCharacters(char[] chars, int start, int length, XMLHandler.ElementDesc desc,
			Stack stack) throws Exception;

	void processEndOfElement(String name, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception;
}
