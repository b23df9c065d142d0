// Stand-in for the host program's Result: the query masses, peptides, mass matches, proteins and
// fragment ions of one RESULT element.
package uk.co.telredex.utils.resultHelpers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.telredex.Bioinformatics.AminoAcidModifierReagent;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class Result {
	private final List<DatabankEntryMatch> _databankEntryMatches = new ArrayList<DatabankEntryMatch>();
	private final List<FragmentIon> _fragmentIons = new ArrayList<FragmentIon>();

	/** Parses the text of one RESULT element; the search type is not used. */
	public static Result fromXml(String xml, String searchType) throws IOException, SAXException {
		Reader reader = new Reader();
		new XMLHandler().handle(new StringReader(xml), reader);
		return reader.result;
	}

	public Collection<DatabankEntryMatch> getDatabankEntryMatches() {
		return _databankEntryMatches;
	}

	public int getQueryMassId(QueryMass queryMass) {
		return queryMass.id;
	}

	public Collection<FragmentIon> getFragmentIons() throws SAXException, IOException {
		return _fragmentIons;
	}

	/** Reads the elements of a RESULT element into a new Result; WorkflowHandler uses it too. */
	static class Reader implements ElementHandler {
		final Result result = new Result();
		private final Map<String, QueryMass> _queryMasses = new HashMap<String, QueryMass>();
		private final Map<String, PeptideMatch> _peptides = new HashMap<String, PeptideMatch>();
		private PeptideMatch _peptide;
		private DatabankEntryMatch _protein;

		public void processStartOfElement(String name, Attributes attrs, XMLHandler.ElementDesc parent,
				XMLHandler.ElementDesc desc, Stack stack) throws Exception {
			if (name.equalsIgnoreCase("QUERY_MASS")) {
				_queryMasses.put(attrs.getValue("ID"), new QueryMass(attrs));
			} else if (name.equalsIgnoreCase("PEPTIDE")) {
				_peptide = new PeptideMatch(attrs);
				_peptides.put(attrs.getValue("ID"), _peptide);
			} else if (name.equalsIgnoreCase("MODIFIER")) {
				_peptide.modifiers.put(Integer.valueOf(attrs.getValue("SLOT")), new AminoAcidModifierReagent(
						attrs.getValue("NAME"), Integer.parseInt(attrs.getValue("TYPE"))));
			} else if (name.equalsIgnoreCase("MASS_MATCH")) {
				PeptideMatch peptide = _peptides.get(attrs.getValue("PEPTIDE_ID"));
				peptide.massMatches.add(new MassMatch(attrs, peptide, _queryMasses.get(attrs.getValue("QUERY_MASS_ID"))));
			} else if (name.equalsIgnoreCase("PROTEIN")) {
				_protein = new DatabankEntryMatch(attrs);
				result._databankEntryMatches.add(_protein);
			} else if (name.equalsIgnoreCase("SEQUENCE_MATCH")) {
				_protein.sequenceMatches.add(new SequenceMatch(attrs, _peptides.get(attrs.getValue("PEPTIDE_ID"))));
			} else if (name.equalsIgnoreCase("FRAGMENT_ION")) {
				result._fragmentIons.add(new FragmentIon(attrs));
			}
		}

		public void processCharacters(char[] chars, int start, int length,
				XMLHandler.ElementDesc desc, Stack stack) throws Exception {
		}

		public void processEndOfElement(String name, XMLHandler.ElementDesc parent,
				XMLHandler.ElementDesc desc, Stack stack) throws Exception {
		}
	}
}
