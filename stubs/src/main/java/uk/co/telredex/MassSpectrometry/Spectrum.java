// Stand-in for the host program's Spectrum: its peaks, in file order.
package uk.co.telredex.MassSpectrometry;

import java.util.ArrayList;
import java.util.List;

public class Spectrum {
	// mass, intensity and charge of each peak
	final List<float[]> peaks = new ArrayList<float[]>();

	public int getNumberOfPeaks() {
		return peaks.size();
	}

	public float getPeakMass(int index) {
		return peaks.get(index)[0];
	}

	public float getPeakIntensity(int index) {
		return peaks.get(index)[1];
	}

	public float getPeakCharge(int index) {
		return peaks.get(index)[2];
	}
}
