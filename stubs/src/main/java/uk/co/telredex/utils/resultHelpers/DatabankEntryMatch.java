// Stand-in for the host program's DatabankEntryMatch: a protein of the result and its sequence
// matches.
package uk.co.telredex.utils.resultHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;

public class DatabankEntryMatch {
	private final String _accNo;
	private final String _description;
	private final float _mass;
	private final float _isoelectricPoint;
	private final float _plgsScore;
	private final float _mascotScore;
	private final int _curateMode;
	private final int _numberOfFragmentIonMatches;
	private final float _precursorRMSMassError;
	private final float _fragmentRMSRTError;
	private final float _fragmentRMSMassError;
	private final int _numberVarModPeptides;
	private final int _numberTheoreticalPeptides;
	private final int _numberPeptides;
	final List<SequenceMatch> sequenceMatches = new ArrayList<SequenceMatch>();

	DatabankEntryMatch(Attributes attrs) {
		_accNo = attrs.getValue("ACC_NO");
		_description = attrs.getValue("DESCRIPTION");
		_mass = Float.parseFloat(attrs.getValue("MASS"));
		_isoelectricPoint = Float.parseFloat(attrs.getValue("ISOELECTRIC_POINT"));
		_plgsScore = Float.parseFloat(attrs.getValue("PLGS_SCORE"));
		_mascotScore = Float.parseFloat(attrs.getValue("MASCOT_SCORE"));
		_curateMode = Integer.parseInt(attrs.getValue("CURATE_MODE"));
		_numberOfFragmentIonMatches = Integer.parseInt(attrs.getValue("FRAGMENT_ION_MATCHES"));
		_precursorRMSMassError = Float.parseFloat(attrs.getValue("PRECURSOR_RMS_MASS_ERROR"));
		_fragmentRMSRTError = Float.parseFloat(attrs.getValue("FRAGMENT_RMS_RT_ERROR"));
		_fragmentRMSMassError = Float.parseFloat(attrs.getValue("FRAGMENT_RMS_MASS_ERROR"));
		_numberVarModPeptides = Integer.parseInt(attrs.getValue("VAR_MOD_PEPTIDES"));
		_numberTheoreticalPeptides = Integer.parseInt(attrs.getValue("THEORETICAL_PEPTIDES"));
		_numberPeptides = Integer.parseInt(attrs.getValue("PEPTIDES"));
	}

	public String getAccNo() {
		return _accNo;
	}

	public String getDescription() {
		return _description;
	}

	public float getMass() {
		return _mass;
	}

	public float getIsoelectricPoint() {
		return _isoelectricPoint;
	}

	public float getPLGSScore() {
		return _plgsScore;
	}

	public float getMascotScore() {
		return _mascotScore;
	}

	public int getCurateMode() {
		return _curateMode;
	}

	public Collection<SequenceMatch> getSequenceMatches(int curateMode) {
		List<SequenceMatch> matches = new ArrayList<SequenceMatch>();
		for (SequenceMatch match : sequenceMatches)
			if (match.curateMode == curateMode)
				matches.add(match);
		return matches;
	}

	public int getNumberOfFragmentIonMatches() {
		return _numberOfFragmentIonMatches;
	}

	public float getPrecusorRMSMassError() {
		return _precursorRMSMassError;
	}

	public float getFragmentRMSRTError() {
		return _fragmentRMSRTError;
	}

	public float getFragmentRMSMassError() {
		return _fragmentRMSMassError;
	}

	public int getNumberVarModPeptides() {
		return _numberVarModPeptides;
	}

	public int getNumberTheoreticalPeptides() {
		return _numberTheoreticalPeptides;
	}

	public int getNumberPeptides() {
		return _numberPeptides;
	}
}
