/*
 * Collects reference details from the start tags inside an INSERT element and acts when that
 * INSERT closes. A MASS_SPECTRUM reference loads spectra from the file named by the last URL PATH.
 * A WORKFLOW reference passes that file, the spectra, the query ID, the project and the sample
 * tracking ID to NLDXMLWriter. Fields persist between INSERT elements, so a spectrum INSERT must
 * close before the workflow INSERT that needs its spectra.
 */
package uk.co.telredex.nldplugin;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.MassSpectrometry.Spectra;
import uk.co.telredex.MassSpectrometry.SpectraImp;
import uk.co.telredex.tracking.Project;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.Log;
import uk.co.telredex.utils.XMLHandler;

public class NLDInserter implements ElementHandler {
	private File m_file;
	private boolean m_bWorkflowRef;
	private boolean m_bSpectrumRef;
	private Spectra m_spectra;
	private String m_queryID;
	private String m_sampleTrackingID;
	private Project m_project;
	private Properties _properties;

	public NLDInserter(Properties properties) {
		_properties = properties;
	}

	public void setProject(Project project) {
		m_project = project;
	}

	public void processStartOfElement(String sName, Attributes attrs,
			XMLHandler.ElementDesc parentStackDesc, XMLHandler.ElementDesc stackDesc, Stack stack)
			throws Exception {
		// Any exception while reading attributes is printed and not rethrown, so parsing continues
		// with the fields it already has.
		try {
			if (sName.equalsIgnoreCase("REFERENCE")) {
				String strReferenceType = attrs.getValue("NAME");
				if (strReferenceType.equalsIgnoreCase("WORKFLOW")) {
					m_bWorkflowRef = true;
				}
				if (strReferenceType.equalsIgnoreCase("MASS_SPECTRUM")) {
					m_bSpectrumRef = true;
				}
			}
			if (sName.equalsIgnoreCase("REF_ATTRIBUTE")) {
				String name = attrs.getValue("NAME");
				String value = attrs.getValue("VALUE");
				if (name.equalsIgnoreCase("SAMPLE_TRACKING_ID"))
					m_sampleTrackingID = value;
			} else if (sName.equalsIgnoreCase("URL")) {
				// Each URL overwrites the file, so the last URL seen before an INSERT closes is
				// the one used.
				m_file = new File(attrs.getValue("PATH"));
			} else if (sName.equalsIgnoreCase("PROTEINLYNX_QUERY")) {
				m_queryID = attrs.getValue("ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processCharacters(char[] chars, int start, int length,
			XMLHandler.ElementDesc elementDesc, Stack stack) throws Exception {
	}

	public void processEndOfElement(String sName, XMLHandler.ElementDesc parentStackDesc,
			XMLHandler.ElementDesc stackDesc, Stack stack) throws Exception {
		// The workflow check runs before the spectrum check, so an INSERT holding both references
		// writes with the spectra loaded earlier, then replaces them.
		if (sName.equalsIgnoreCase("INSERT") && m_bWorkflowRef == true) {
			// The flag is cleared before writing, so it stays cleared even if the writer throws.
			m_bWorkflowRef = false;
			NLDXMLWriter writer = new NLDXMLWriter(m_file,_properties, m_spectra, m_queryID,m_project,m_sampleTrackingID);
			try {
				writer.writeNLDXML();
			} catch (IOException e) {
				// IOException is logged here and passed on, like the writer's other exceptions.
				Log.log(20,"Error writing PRIDE xml");
				throw e;
			}
		}
		if (sName.equalsIgnoreCase("INSERT") && m_bSpectrumRef == true) {
			m_spectra = new SpectraImp(m_file);
			m_bSpectrumRef = false;
		}
	}

}
