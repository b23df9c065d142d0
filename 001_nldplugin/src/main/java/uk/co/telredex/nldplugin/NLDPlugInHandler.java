/*
 * Top-level element handler that acts only between a QUERY start tag and its end tag. Inside a
 * query, a PROJECT element goes to a new ProjectHandler and its project is kept. Each INSERT
 * element goes to one shared NLDInserter, which first receives the latest project. Each delegate
 * is stored in the element's descriptor and given the start event directly.
 */
package uk.co.telredex.nldplugin;

import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.tracking.Project;
import uk.co.telredex.tracking.ProjectHandler;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class NLDPlugInHandler implements ElementHandler {
	private NLDInserter _inserter;
	private boolean m_bQuery;
	private Project _project;
	private Properties _properties;

	public NLDPlugInHandler(Properties properties) {
		_properties = properties;
	}

	public void processStartOfElement(String sName, Attributes attrs,
			XMLHandler.ElementDesc parentStackDesc, XMLHandler.ElementDesc stackDesc, Stack stack)
			throws Exception {
		if (sName.equalsIgnoreCase("QUERY")) {
			m_bQuery = true;
		} else if (sName.equalsIgnoreCase("PROJECT") && m_bQuery == true) {
			// A new ProjectHandler is made per PROJECT, and its project is read straight after the
			// start event.
			ProjectHandler handler = new ProjectHandler(null);
			stackDesc.handler = handler;
			stackDesc.handler.processStartOfElement(sName, attrs, parentStackDesc, stackDesc, stack);
			_project = handler.getProject();
		} else if (sName.equalsIgnoreCase("INSERT") && m_bQuery == true) {
			// The inserter is created once and reused, so its spectra and file carry over between
			// INSERT elements.
			if (_inserter == null)
				_inserter = new NLDInserter(_properties);
			_inserter.setProject(_project);
			stackDesc.handler = _inserter;
			stackDesc.handler.processStartOfElement(sName, attrs, parentStackDesc, stackDesc, stack);
		}
	}

	public void processCharacters(char[] chars, int start, int length,
			XMLHandler.ElementDesc elementDesc, Stack stack) throws Exception {
	}

	public void processEndOfElement(String sName, XMLHandler.ElementDesc parentStackDesc,
			XMLHandler.ElementDesc stackDesc, Stack stack) throws Exception {
		// Closing QUERY clears the flag, so PROJECT and INSERT elements outside a query are
		// ignored.
		if (sName.equalsIgnoreCase("QUERY")) {
			m_bQuery = false;
		}
	}
}
