// Stand-in for the host program's MassMatch: a peptide matched to a query mass.
package uk.co.telredex.utils.resultHelpers;

import org.xml.sax.Attributes;

public class MassMatch {
	private final PeptideMatch _peptideMatch;
	private final QueryMass _queryMass;
	private final float _score;
	private final int _curateMode;
	private final float _massErrorPPM;

	MassMatch(Attributes attrs, PeptideMatch peptideMatch, QueryMass queryMass) {
		_peptideMatch = peptideMatch;
		_queryMass = queryMass;
		_score = Float.parseFloat(attrs.getValue("SCORE"));
		_curateMode = Integer.parseInt(attrs.getValue("CURATE_MODE"));
		_massErrorPPM = Float.parseFloat(attrs.getValue("MASS_ERROR_PPM"));
	}

	public PeptideMatch getPeptideMatch() {
		return _peptideMatch;
	}

	public QueryMass getQueryMass() {
		return _queryMass;
	}

	public float getScore() {
		return _score;
	}

	public int getCurateMode() {
		return _curateMode;
	}

	public float getMassErrorPPM() {
		return _massErrorPPM;
	}
}
