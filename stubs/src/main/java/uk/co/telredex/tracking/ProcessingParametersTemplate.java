// Stand-in for the host program's ProcessingParametersTemplate.
package uk.co.telredex.tracking;

public class ProcessingParametersTemplate {
	String instrumentMode;

	public String getInstrumentMode() {
		return instrumentMode;
	}
}
