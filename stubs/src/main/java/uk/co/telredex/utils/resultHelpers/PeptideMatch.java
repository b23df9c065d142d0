// Stand-in for the host program's PeptideMatch: a peptide of the result, its modifiers by slot and
// the mass matches that name it.
package uk.co.telredex.utils.resultHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import uk.co.telredex.Bioinformatics.AminoAcidModifierReagent;

public class PeptideMatch {
	private final int _id;
	private final String _sequence;
	private final int _queryMassID;
	private final String _iaType;
	final Map<Integer, AminoAcidModifierReagent> modifiers = new HashMap<Integer, AminoAcidModifierReagent>();
	final List<MassMatch> massMatches = new ArrayList<MassMatch>();

	PeptideMatch(Attributes attrs) {
		_id = Integer.parseInt(attrs.getValue("ID"));
		_sequence = attrs.getValue("SEQUENCE");
		_queryMassID = Integer.parseInt(attrs.getValue("QUERY_MASS_ID"));
		_iaType = attrs.getValue("TYPE");
	}

	public int getId() {
		return _id;
	}

	public String getSequence() {
		return _sequence;
	}

	public int getQueryMassID() {
		return _queryMassID;
	}

	public String getIAType() {
		return _iaType;
	}

	public int getLength() {
		return _sequence.length();
	}

	public AminoAcidModifierReagent getModifier(int slot) {
		return modifiers.get(slot);
	}

	public Collection<MassMatch> getMassMatches() {
		return massMatches;
	}
}
