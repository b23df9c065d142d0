/*
 * Checks the files NLDPlugIn writes against small XML fixtures built as strings, and three static
 * helpers of NLDXMLWriter. A typical run goes through export, which writes the inputs into the
 * temporary folder's root, calls process so the plug-in writes into the out subfolder, then calls
 * read for the one output whose name starts with the workflow's name and id. RESULT is the shared
 * fixture: its curated and uncurated matches carry different scores, query masses and sequence
 * starts, so the output shows which one was picked. JUnit 4 makes a new instance for each test, so
 * plugIn is shared only by the process calls of one test.
 */
package uk.co.telredex.nldplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Runs NLDPlugIn as the host does: a QUERY document on the input stream, whose INSERTs point at a
 * spectra file and a workflow file written here, and the output folder in the "dir" property.
 */
public class NLDPlugInTest {
	/**
	 * Expected text is joined with this separator, so the output lines must end with the
	 * platform's line end, even though every input document here uses \n.
	 */
	private static final String SEP = System.lineSeparator();

	/**
	 * query() puts this project into every document; insert() always refers to its one sample
	 * tracking, st1, whose template gives Electrospray-Shotgun when the spectra carry no
	 * instrument mode.
	 */
	private static final String PROJECT = "<PROJECT NAME=\"Liver study\">\n"
			+ "<SAMPLE_TRACKING ID=\"st1\" RAW_DATA_PATH=\"/data/liver1.raw\">\n"
			+ "<SAMPLE NAME=\"liver-1\"/>\n"
			+ "<PROCESSING_PARAMETERS_TEMPLATE INSTRUMENT_MODE=\"Electrospray-Shotgun\"/>\n"
			+ "</SAMPLE_TRACKING>\n</PROJECT>\n";

	// Peptide 1 names query mass 1 and matches it uncurated; its curated mass match is on query
	// mass 2. Only the first protein is curated, and only its first sequence match.
	private static final String RESULT = queryMass(1, "400.5", "12.5") + queryMass(2, "500.25", "21.5")
			+ peptide(1, "LVNEVTEFAK", 1, "PEP_FRAG_2", "")
			+ massMatch(1, 1, "1.5", 0) + massMatch(1, 2, "7.25", 2)
			+ protein("P02768", 2, sequenceMatch(1, 2) + sequenceMatch(1, 0))
			+ protein("P01834", 0, sequenceMatch(1, 0));

	/**
	 * JUnit creates a new empty folder for each test and deletes it afterwards, so no input or
	 * output file carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One plug-in a test, kept across its queries as the host keeps it. */
	private final NLDPlugIn plugIn = new NLDPlugIn();

	@Test
	public void exportsCuratedIdentificationsInTheLayoutOfOtherInstrumentModes() throws Exception {
		// The spectra carry their own instrument mode here, so the layout is expected to differ
		// from the shotgun one that st1's template would give.
		String out = export("Maldi-QTOF-MSMS", workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT));

		// Only P02768 has CURATE_MODE 2, and only one of its two sequence matches of peptide 1 is
		// curated, so one identification with one item is expected.
		assertEquals(1, count(out, "<GelFreeIdentification>"));
		assertFalse(out.contains("P01834"));
		assertEquals(1, count(out, "<PeptideItem>"));
		// Each value comes from the curated path: 812.3 from PLGS_SCORE 812.34, Start 66 from the
		// curated sequence match rather than 140, and Score 7.25, SpectrumReference 2 and
		// retention time 21.5 from the curated mass match on query mass 2.
		assertContains(out, "<Title>Liver study</Title>", "<sampleName>/data/liver1.raw</sampleName>",
				"<Accession>P02768</Accession>", "<Identification_score>812.3</Identification_score>",
				"<Database>HUMAN_SP</Database>", "<Start>66</Start>", "<Score>7.25</Score>",
				"<SpectrumReference>2</SpectrumReference>", "<Precursor_mass>1000.5</Precursor_mass>",
				"<Precursor_charge>2</Precursor_charge>",
				"<Precursor_retention_time_in_minutes>21.5</Precursor_retention_time_in_minutes>",
				"</PeptideItem>" + SEP + "<additional>" + SEP + "</additional>" + SEP + "</GelFreeIdentification>");
		assertFalse(out.contains("Precursor_intensity"));
		// Nothing may follow the closing tags except one final separator.
		assertTrue(out.endsWith("</Experiment>" + SEP + "</ExperimentCollection>" + SEP));
	}

	@Test
	public void exportsInTheShotgunLayoutTakenFromTheSampleTrackingWhenTheSpectraHaveNoParameters()
			throws Exception {
		// null leaves PROCESSING_PARAMETERS out of the spectra file, so the instrument mode has to
		// come from st1's template.
		String out = export(null, workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT));

		// Here the expected match is the uncurated one on query mass 1 with score 1.5, not the
		// curated 7.25. The other values echo the fixture: 12000 is both the query mass's and the
		// precursor peak's intensity, 3.1 is MASS_ERROR_PPM, 6.2 and 0.01 are the sequence match's
		// RMS errors, and 48, 1, 61 and 12 are the protein's counts.
		assertContains(out, "<Score>1.5</Score>", "<SpectrumReference>1</SpectrumReference>",
				"<Precursor_mass>501.2578</Precursor_mass>", "<Precursor_intensity>12000.0</Precursor_intensity>",
				"<Precursor_error_in_ppm>3.1</Precursor_error_in_ppm>",
				"<Product_ion_mass_RMS_error>6.2</Product_ion_mass_RMS_error>",
				"<Product_ion_retention_time_RMS_error>0.01</Product_ion_retention_time_RMS_error>",
				"<Number_of_product_ions>48</Number_of_product_ions>",
				"<Average_precursor_RMS_mass_error>2.1</Average_precursor_RMS_mass_error>",
				"<Number_of_unique_modified_peptides>1</Number_of_unique_modified_peptides>",
				"<Number_of_theoretical_peptides>61</Number_of_theoretical_peptides>",
				"<Number_of_unique_peptides>12</Number_of_unique_peptides>");
	}

	@Test
	public void takesTheMascotScoreForAnotherSearchEngine() throws Exception {
		// Both query types with the MASCOT engine are expected to report MASCOT_SCORE 95.1 instead
		// of the 812.3 taken from the PLGS score.
		for (String type : new String[] { "ION_ACCOUNTING", "DATABANK_SEARCH" }) {
			String out = export(null, workflow("Run", "12", 1, type, "MASCOT", RESULT));
			assertContains(out, "<Identification_score>95.1</Identification_score>", "<Database>HUMAN_SP</Database>");
		}
	}

	@Test
	public void readsTheResultOfQueryType2AsLinesToTheSameIdentifications() throws Exception {
		String type1 = export(null, workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT));
		// Only QUERY_TYPE differs. The second export overwrites workflow.xml, and its output must
		// still leave a single Run12_ file for read to find.
		String type2 = export(null, workflow("Run", "12", 2, "ION_ACCOUNTING", "PLGS", RESULT));

		// Without this check, two empty outputs would pass the equality below.
		assertContains(type2, "<Accession>P02768</Accession>");
		assertEquals(withoutDate(type1), withoutDate(type2));
	}

	@Test
	public void writesTheMatchOfEachPeptideType() throws Exception {
		String[][] peptides = { { "VAR_MOD", "1:0:Acetyl N-TERM 8:1:Amidated C-TERM 3:2:Oxidation M" },
				{ "PEP_FRAG_1", "" }, { "PEP_FRAG_1", "4:2:Carbamidomethyl C" }, { "PEP_FRAG_2", "" },
				{ "IN_SOURCE", "" }, { "MISSING_CLEAVAGE", "" }, { "NEUTRAL_LOSS-H20", "" }, { "NEUTRAL_LOSS-NH3", "" } };
		// Every peptide names this single query mass; items[1] expects its negative retention
		// time, -1.5, to be written as 0.0.
		StringBuilder result = new StringBuilder(queryMass(1, "500.25", "-1.5"));
		StringBuilder sequenceMatches = new StringBuilder();
		for (int i = 0; i < peptides.length; i++) {
			result.append(peptide(i + 1, "PEPTMDCK", 1, peptides[i][0], peptides[i][1]));
			result.append(massMatch(i + 1, 1, "7.25", 2));
			sequenceMatches.append(sequenceMatch(i + 1, 2));
		}
		result.append(protein("P02768", 2, sequenceMatches.toString()));

		// Splitting on the opening tag leaves the text before the first item in items[0], and the
		// assertions take items[k] to be row k-1 of peptides, in the order the rows were given.
		String[] items = export("Maldi-QTOF-MSMS", workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", result.toString()))
				.split("<PeptideItem>");

		assertEquals(peptides.length + 1, items.length);
		// PEPTMDCK has 8 residues. Slot 1 is expected at position 0, slot 3 at 3 and slot 8 at 9,
		// all variable on the VAR_MOD peptide.
		assertContains(items[1], "<Precursor_retention_time_in_minutes>0.0</Precursor_retention_time_in_minutes>",
				"<Modification type=\"variable\" position=\"0\">Acetyl N-TERM</Modification>",
				"<Modification type=\"variable\" position=\"3\">Oxidation M</Modification>",
				"<Modification type=\"variable\" position=\"9\">Amidated C-TERM</Modification>");
		assertContains(items[2], "<Match Type=\"pass one match\"></Match>");
		// The same modifier TYPE 2 that is variable on the VAR_MOD peptide is expected as fixed
		// here, and this modified PEP_FRAG_1 peptide is expected to have no pass one label.
		assertContains(items[3], "<Modification type=\"fixed\" position=\"4\">Carbamidomethyl C</Modification>");
		assertFalse(items[3].contains("pass one match"));
		assertContains(items[4], "<Match Type=\"pass two match\"></Match>");
		assertContains(items[5], "<Match Type=\"in source match\"></Match>");
		assertContains(items[6], "<Match Type=\"match with missed cleavage\"></Match>");
		assertContains(items[7], "<Match Type=\"match with neutral loss\"></Match>");
		assertContains(items[8], "<Match Type=\"match with neutral loss\"></Match>");
	}

	@Test
	public void ignoresAProjectAndInsertsOutsideAQuery() throws Exception {
		String query = query(insert("MASS_SPECTRUM", spectra("Maldi-QTOF-MSMS")),
				insert("WORKFLOW", write("workflow.xml", workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT))));

		// Replacing QUERY> renames both the opening and the closing root tag to BATCH.
		// PROTEINLYNX_QUERY is followed by a space, so it keeps its name.
		process(query.replace("QUERY>", "BATCH>"));

		File[] written = output().listFiles();
		// listFiles gives null when the out folder was never created, so both a missing folder and
		// an empty one count as nothing written.
		assertTrue(written == null || written.length == 0);
	}

	@Test
	public void loadsTheSpectraOfOneInsertForEveryLaterWorkflow() throws Exception {
		// The workflow files need different names: write would otherwise overwrite the first file
		// before process reads it.
		process(query(insert("MASS_SPECTRUM", spectra("Maldi-QTOF-MSMS")),
				insert("WORKFLOW", write("first.xml", workflow("First", "1", 1, "ION_ACCOUNTING", "PLGS", RESULT))),
				insert("WORKFLOW", write("second.xml", workflow("Second", "2", 1, "ION_ACCOUNTING", "PLGS", RESULT)))));

		for (String name : new String[] { "First1_", "Second2_" })
			assertTrue(read(name).endsWith("</GelFreeIdentification>" + SEP + "</Experiment>" + SEP
					+ "</ExperimentCollection>" + SEP));
	}

	@Test
	public void escapesTheNamesAndTheDescriptionItWrites() throws Exception {
		// The attribute holds the escaped text, so the parser hands over Albumin & <ALB>, and the
		// output is expected to escape it back to exactly this text.
		String description = "Albumin &amp; &lt;ALB&gt;";
		process(query(insert("MASS_SPECTRUM", spectra(null)), insert("WORKFLOW", write("workflow.xml",
				workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT.replace("Serum albumin", description)))))
				.replace("Liver study", "Liver &amp; kidney").replace("liver1.raw", "R&amp;D.raw"));

		assertContains(read("Run12_"), "<Title>Liver &amp; kidney</Title>", "<sampleName>/data/R&amp;D.raw</sampleName>",
				"<Description>" + description + "</Description>");
	}

	@Test
	public void reportsAFailedExportAndExportsTheNextQuery() throws Exception {
		String query = query(insert("MASS_SPECTRUM", spectra(null)),
				insert("WORKFLOW", write("workflow.xml", workflow("Run", "12", 1, "ION_ACCOUNTING", "PLGS", RESULT))));
		try {
			// With both inserts naming st2, which the project lacks, process is expected to throw
			// a SAXException. The AssertionError from fail is not caught here.
			process(query.replace("VALUE=\"st1\"", "VALUE=\"st2\""));
			fail("an unknown sample tracking was exported");
		} catch (SAXException expected) {
		}

		// The same plugIn runs again, so a failed query must not stop it from exporting. read also
		// needs the failed run to have left no Run12_ file behind.
		process(query);
		assertContains(read("Run12_"), "<Accession>P02768</Accession>");
	}

	@Test(expected = SAXParseException.class)
	public void reportsAResultOfQueryType2ThatCannotBeReadAsLines() throws Exception {
		// The RESULT lines of two RESULT elements, joined, are not one document.
		String workflow = workflow("Run", "12", 2, "ION_ACCOUNTING", "PLGS", RESULT);
		export(null, workflow.replace("</WORKFLOW>", "  <RESULT>\n  </RESULT>\n</WORKFLOW>"));
	}

	@Test
	public void buildsMzDataValues() {
		// Two doubles give 16 bytes, read back in ByteBuffer's default big-endian order. 175.11894
		// is expected back as exactly 175.1189, and -2 unchanged.
		ByteBuffer bytes = ByteBuffer.wrap(NLDXMLWriter.convert(new double[] { 175.11894, -2 }));
		assertEquals(16, bytes.capacity());
		assertEquals(175.1189, bytes.getDouble(), 0);
		assertEquals(-2, bytes.getDouble(), 0);
		assertArrayEquals(new byte[0], NLDXMLWriter.convert(new double[0]));
		assertEquals("<cvParam cvLabel=\"psi\" accession=\"PSI:1000010\" name=\"AnalyzerType\" value=\"TOF\" />",
				NLDXMLWriter.getCVParam("PSI:1000010", "AnalyzerType", "TOF"));
		assertEquals("<userParam name=\"INSTRUMENT_MODE\" value=\"MS\" />",
				NLDXMLWriter.getUserParam("INSTRUMENT_MODE", "MS"));
	}

	/**
	 * Always reads the Run12_ output, so callers must build their workflow with NAME Run and ID
	 * 12.
	 */
	private String export(String instrumentMode, String workflow) throws Exception {
		process(query(insert("MASS_SPECTRUM", spectra(instrumentMode)), insert("WORKFLOW", write("workflow.xml", workflow))));
		return read("Run12_");
	}

	private void process(String document) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("dir", output().getPath());
		plugIn.setProperties(properties);
		assertEquals(0, plugIn.process(new ByteArrayInputStream(document.getBytes()), System.out, System.err));
	}

	private File output() {
		return new File(tmp.getRoot(), "out");
	}

	/** The one output file whose name starts with the workflow's name and id. */
	private String read(String prefix) throws IOException {
		File[] files = output().listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()));
	}

	private File write(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** A spectra file whose processing parameters give the instrument mode; none where it is null. */
	private File spectra(String instrumentMode) throws IOException {
		return write("spectra.xml", "<SPECTRA TYPE=\"MS_MSMS\">\n"
				+ (instrumentMode == null ? "" : "<PROCESSING_PARAMETERS INSTRUMENT_MODE=\"" + instrumentMode + "\"/>\n")
				+ "<PRECURSOR>\n<PEAK MASS=\"500.25\" INTENSITY=\"12000\" CHARGE=\"2\"/>\n</PRECURSOR>\n</SPECTRA>\n");
	}

	private static String query(String... inserts) {
		return "<QUERY>\n" + PROJECT + String.join("", inserts) + "</QUERY>\n";
	}

	private static String insert(String reference, File file) {
		return "<INSERT>\n<REFERENCE NAME=\"" + reference + "\">\n"
				+ "<REF_ATTRIBUTE NAME=\"SAMPLE_TRACKING_ID\" VALUE=\"st1\"/>\n</REFERENCE>\n"
				+ "<PROTEINLYNX_QUERY ID=\"q1\"/>\n<URL PATH=\"" + file.getPath() + "\"/>\n</INSERT>\n";
	}

	private static String workflow(String name, String id, int queryType, String type, String engine, String result) {
		return "<WORKFLOW ID=\"" + id + "\" NAME=\"" + name + "\" QUERY_TYPE=\"" + queryType + "\">\n"
				+ "  <QUERY ID=\"q1\" TYPE=\"" + type + "\" SEARCH_ENGINE_TYPE=\"" + engine
				+ "\" SEARCH_DATABASE_IDENTIFIER=\"HUMAN_SP\"/>\n  <RESULT>\n" + result + "  </RESULT>\n</WORKFLOW>\n";
	}

	private static String queryMass(int id, String m, String retentionTime) {
		return "    <QUERY_MASS ID=\"" + id + "\" M=\"" + m + "\" CHARGE=\"2\" INTENSITY=\"12000\" RETENTION_TIME=\""
				+ retentionTime + "\" AVERAGE_CHARGE=\"2.1\"/>\n";
	}

	/** modifiers: space-separated slot:type:name. */
	private static String peptide(int id, String sequence, int queryMassID, String type, String modifiers) {
		StringBuilder buf = new StringBuilder("    <PEPTIDE ID=\"" + id + "\" SEQUENCE=\"" + sequence
				+ "\" QUERY_MASS_ID=\"" + queryMassID + "\" TYPE=\"" + type + "\">\n");
		// The split happens only at a space followed by digits and a colon, so names with spaces
		// stay whole: "1:0:Acetyl N-TERM 8:1:Amidated C-TERM" gives two entries. An empty string
		// gives one empty entry, which the length check drops.
		for (String modifier : modifiers.split(" (?=\\d+:)")) {
			String[] parts = modifier.split(":");
			if (parts.length == 3)
				buf.append("      <MODIFIER SLOT=\"" + parts[0] + "\" NAME=\"" + parts[2] + "\" TYPE=\"" + parts[1] + "\"/>\n");
		}
		return buf.append("    </PEPTIDE>\n").toString();
	}

	private static String massMatch(int peptideID, int queryMassID, String score, int curateMode) {
		return "    <MASS_MATCH PEPTIDE_ID=\"" + peptideID + "\" QUERY_MASS_ID=\"" + queryMassID + "\" SCORE=\""
				+ score + "\" CURATE_MODE=\"" + curateMode + "\" MASS_ERROR_PPM=\"3.1\"/>\n";
	}

	private static String protein(String accNo, int curateMode, String sequenceMatches) {
		return "    <PROTEIN ACC_NO=\"" + accNo + "\" DESCRIPTION=\"Serum albumin\" MASS=\"69367.4\""
				+ " ISOELECTRIC_POINT=\"5.92\" PLGS_SCORE=\"812.34\" MASCOT_SCORE=\"95.1\" CURATE_MODE=\"" + curateMode
				+ "\" FRAGMENT_ION_MATCHES=\"48\" PRECURSOR_RMS_MASS_ERROR=\"2.1\" FRAGMENT_RMS_RT_ERROR=\"0.02\""
				+ " FRAGMENT_RMS_MASS_ERROR=\"8.3\" VAR_MOD_PEPTIDES=\"1\" THEORETICAL_PEPTIDES=\"61\" PEPTIDES=\"12\">\n"
				+ sequenceMatches + "    </PROTEIN>\n";
	}

	private static String sequenceMatch(int peptideID, int curateMode) {
		// START 66 marks a curated sequence match and 140 any other, so the Start in the output
		// shows which one was chosen.
		return "      <SEQUENCE_MATCH PEPTIDE_ID=\"" + peptideID + "\" START=\"" + (curateMode == 2 ? 66 : 140)
				+ "\" END=\"75\" CURATE_MODE=\"" + curateMode + "\" RMS_MASS_ERROR=\"6.2\" RMS_RT_ERROR=\"0.01\"/>\n";
	}

	private static String withoutDate(String out) {
		return out.replaceFirst("<!-- Creation date: [^>]*-->", "");
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty strings, so a part at the very end still counts:
		// "a<X>b<X>" split on <X> gives a, b and an empty string, which is three pieces and two
		// occurrences.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts)
			assertTrue("missing " + part + " in" + SEP + text, text.contains(part));
	}
}
