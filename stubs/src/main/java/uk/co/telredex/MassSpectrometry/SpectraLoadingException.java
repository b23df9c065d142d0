// Stand-in for the host program's SpectraLoadingException: a spectra file could not be read.
package uk.co.telredex.MassSpectrometry;

public class SpectraLoadingException extends Exception {
	public SpectraLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
