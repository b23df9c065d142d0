// Stand-in for the host program's SequenceMatch: where a peptide lies in a protein.
package uk.co.telredex.utils.resultHelpers;

import org.xml.sax.Attributes;

public class SequenceMatch {
	private final PeptideMatch _peptideMatch;
	private final int _start;
	private final int _end;
	final int curateMode;
	private final float _rmsMassError;
	private final float _rmsRTError;

	SequenceMatch(Attributes attrs, PeptideMatch peptideMatch) {
		_peptideMatch = peptideMatch;
		_start = Integer.parseInt(attrs.getValue("START"));
		_end = Integer.parseInt(attrs.getValue("END"));
		curateMode = Integer.parseInt(attrs.getValue("CURATE_MODE"));
		_rmsMassError = Float.parseFloat(attrs.getValue("RMS_MASS_ERROR"));
		_rmsRTError = Float.parseFloat(attrs.getValue("RMS_RT_ERROR"));
	}

	public PeptideMatch getPeptideMatch() {
		return _peptideMatch;
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	public float getRMSMassError() {
		return _rmsMassError;
	}

	public float getRMSRTError() {
		return _rmsRTError;
	}
}
