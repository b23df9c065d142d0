// Stand-in for the host program's ProcessingParameters: named parameters, in file order, written as
// mzData userParam lines.
package uk.co.telredex.processor;

import java.util.Map;

import uk.co.telredex.utils.Tag;

public class ProcessingParameters {
	private final Map<String, String> _parameters;

	public ProcessingParameters(Map<String, String> parameters) {
		_parameters = parameters;
	}

	public String getInstrumentMode() {
		return _parameters.get("INSTRUMENT_MODE");
	}

	public String getSurveyMzDataXML(String indent) {
		return getMzDataXML(indent);
	}

	public String getDaughterMzDataXML(String indent) {
		return getMzDataXML(indent);
	}

	private String getMzDataXML(String indent) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> parameter : _parameters.entrySet())
			buf.append(indent).append("<userParam name=\"").append(parameter.getKey())
					.append("\" value=\"").append(parameter.getValue()).append("\" />")
					.append(Tag.LINE_RETURN);
		return buf.toString();
	}
}
