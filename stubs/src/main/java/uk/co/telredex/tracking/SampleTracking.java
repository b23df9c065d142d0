// Stand-in for the host program's SampleTracking: a raw data file, its sample and its processing
// parameters template.
package uk.co.telredex.tracking;

public class SampleTracking {
	String rawDataPath;
	Sample sample;
	ProcessingParametersTemplate processingParametersTemplate;

	public String getRawDataPath() {
		return rawDataPath;
	}

	public Sample getSample() {
		return sample;
	}

	public ProcessingParametersTemplate getProcessingParametersTemplate() {
		return processingParametersTemplate;
	}
}
