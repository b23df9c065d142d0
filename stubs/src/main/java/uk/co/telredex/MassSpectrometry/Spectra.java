// Stand-in for the host program's Spectra interface: a survey (precursor) spectrum and its daughter
// spectra.
package uk.co.telredex.MassSpectrometry;

import uk.co.telredex.processor.ProcessingParameters;

public interface Spectra {
	ProcessingParameters getProcessingParameters() throws SpectraLoadingException;

	String getType() throws SpectraLoadingException;

	Spectrum getPrecursorSpectrum() throws SpectraLoadingException;

	Spectrum getDaughterSpectrum(int index) throws SpectraLoadingException;
}
