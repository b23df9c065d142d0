// Stand-in for the host program's ProjectHandler: fills a Project from a PROJECT element, its
// SAMPLE_TRACKING elements and their SAMPLE and PROCESSING_PARAMETERS_TEMPLATE.
package uk.co.telredex.tracking;

import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class ProjectHandler implements ElementHandler {
	private Project _project;
	private SampleTracking _sampleTracking;

	public ProjectHandler(Project project) {
		_project = project;
	}

	public Project getProject() {
		return _project;
	}

	public void processStartOfElement(String name, Attributes attrs, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception {
		if (name.equalsIgnoreCase("PROJECT")) {
			if (_project == null)
				_project = new Project();
			_project.name = attrs.getValue("NAME");
		} else if (name.equalsIgnoreCase("SAMPLE_TRACKING")) {
			_sampleTracking = new SampleTracking();
			_sampleTracking.rawDataPath = attrs.getValue("RAW_DATA_PATH");
			_project.sampleTrackings.put(attrs.getValue("ID"), _sampleTracking);
		} else if (name.equalsIgnoreCase("SAMPLE")) {
			_sampleTracking.sample = new Sample();
			_sampleTracking.sample.name = attrs.getValue("NAME");
		} else if (name.equalsIgnoreCase("PROCESSING_PARAMETERS_TEMPLATE")) {
			_sampleTracking.processingParametersTemplate = new ProcessingParametersTemplate();
			_sampleTracking.processingParametersTemplate.instrumentMode = attrs.getValue("INSTRUMENT_MODE");
		}
	}

	public void processCharacters(char[] chars, int start, int length, XMLHandler.ElementDesc desc,
			Stack stack) throws Exception {
	}

	public void processEndOfElement(String name, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception {
	}
}
