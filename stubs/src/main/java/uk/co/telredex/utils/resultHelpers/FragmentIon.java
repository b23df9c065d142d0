// Stand-in for the host program's FragmentIon.
package uk.co.telredex.utils.resultHelpers;

import org.xml.sax.Attributes;

public class FragmentIon {
	private final double _mass;
	private final double _intensity;

	FragmentIon(Attributes attrs) {
		_mass = Double.parseDouble(attrs.getValue("MASS"));
		_intensity = Double.parseDouble(attrs.getValue("INTENSITY"));
	}

	public double getMass() {
		return _mass;
	}

	public double getIntensity() {
		return _intensity;
	}
}
