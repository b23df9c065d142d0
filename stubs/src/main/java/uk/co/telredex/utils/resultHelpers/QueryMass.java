// Stand-in for the host program's QueryMass: one precursor ion of the result.
package uk.co.telredex.utils.resultHelpers;

import org.xml.sax.Attributes;

public class QueryMass {
	final int id;
	private final float _m;
	private final int _charge;
	private final float _intensity;
	private final float _retentionTime;
	private final float _averageCharge;

	QueryMass(Attributes attrs) {
		id = Integer.parseInt(attrs.getValue("ID"));
		_m = Float.parseFloat(attrs.getValue("M"));
		_charge = Integer.parseInt(attrs.getValue("CHARGE"));
		_intensity = Float.parseFloat(attrs.getValue("INTENSITY"));
		_retentionTime = Float.parseFloat(attrs.getValue("RETENTION_TIME"));
		_averageCharge = Float.parseFloat(attrs.getValue("AVERAGE_CHARGE"));
	}

	public float getM() {
		return _m;
	}

	public int getCharge() {
		return _charge;
	}

	public float getIntensity() {
		return _intensity;
	}

	public float getRetentionTime() {
		return _retentionTime;
	}

	public float getAverageCharge() {
		return _averageCharge;
	}
}
