/*
 * Turns one parsed workflow's search results into an XML experiment file that lists identified
 * proteins and their peptide evidence. The constructor reads the output folder from the
 * properties, then parses the workflow file to get a Result. For query types 2 and 3 that Result
 * is rebuilt from the file's raw RESULT blocks. writeNLDXML writes the header through writeStart,
 * which also fixes the _isIA mode from the instrument mode. It then writes one identification
 * block per selected protein and the closing tags through writeEnd. Static helpers build spectrum
 * XML fragments from a Spectra object, with peak arrays as Base64 of big-endian doubles.
 */
package uk.co.telredex.nldplugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.xml.sax.SAXException;

import uk.co.telredex.Bioinformatics.AminoAcidModifierReagent;
import uk.co.telredex.MassSpectrometry.Spectra;
import uk.co.telredex.MassSpectrometry.SpectraLoadingException;
import uk.co.telredex.MassSpectrometry.Spectrum;
import uk.co.telredex.processor.ProcessingParameters;
import uk.co.telredex.searchEngine.DatabankSearchQuery;
import uk.co.telredex.searchEngine.IonAccountingQuery;
import uk.co.telredex.tracking.ProcessingParametersTemplate;
import uk.co.telredex.tracking.Project;
import uk.co.telredex.tracking.SampleTracking;
import uk.co.telredex.utils.Base64;
import uk.co.telredex.utils.Log;
import uk.co.telredex.utils.NumberUtils;
import uk.co.telredex.utils.Tag;
import uk.co.telredex.utils.XMLHandler;
import uk.co.telredex.utils.remote.JobQuery;
import uk.co.telredex.utils.resultHelpers.DatabankEntryMatch;
import uk.co.telredex.utils.resultHelpers.MassMatch;
import uk.co.telredex.utils.resultHelpers.PeptideMatch;
import uk.co.telredex.utils.resultHelpers.QueryMass;
import uk.co.telredex.utils.resultHelpers.Result;
import uk.co.telredex.utils.resultHelpers.SequenceMatch;
import uk.co.telredex.utils.resultHelpers.Workflow;
import uk.co.telredex.utils.resultHelpers.WorkflowHandler;

/**
 * Each instance is bound to one workflow file, query and sample at construction, so the
 * constructor must succeed before writeNLDXML can be called.
 */
public class NLDXMLWriter {
	
	/**
	 * Source of both the structured workflow parse and, for query types 2 and 3, a second
	 * plain-text read.
	 */
	private final File _workflowFile;
	
	/**
	 * Output folder, left null when the properties have no "dir" entry; new File(null, name) then
	 * resolves the output name against the current working directory.
	 */
	private File _folder;
	
	/**
	 * Set by initialise from the parsed workflow; it supplies the output name and the query looked
	 * up by _queryID.
	 */
	private Workflow _workflow;
	
	/**
	 * Set by initialise; its databank entry matches drive everything written between the header
	 * and the closing tags.
	 */
	private Result _result;
	
	/**
	 * Key passed to _workflow.getQuery to choose which query's databank ID and search engine type
	 * are reported.
	 */
	private final String _queryID;

	/**
	 * Key used by writeStart to find the sample in _project, for the instrument-mode fallback and
	 * the sample name.
	 */
	private final String _sampleTrackingID;

	/**
	 * Asked by writeStart for processing parameters; the static spectrum helpers take their
	 * Spectra as an argument instead.
	 */
	private final Spectra _spectra;
	
	private final Project _project;
	
	/**
	 * Starts true but is always overwritten by writeStart, which writeNLDXML calls before any
	 * branch reads it.
	 */
	private boolean _isIA = true;
	
   /**
    * Packs each value, after NumberUtils.roundNumber, into 8 bytes using ByteBuffer's default
    * big-endian order, matching the endian="big" attribute of the data elements. For example, 3
    * masses give a 24-byte array. An empty array gives an empty result.
    */
   public static byte[] convert( final double[ ] doubles ) {
      final ByteBuffer buffer = ByteBuffer.allocate( doubles.length * Double.BYTES );
      for( final double d : doubles ) {
         buffer.putDouble(NumberUtils.roundNumber(d));
      }
      return buffer.array( );
   }
   

  /**
   * Builds one self-closing cvParam element with the fixed cvLabel "psi". The three arguments are
   * inserted as given, without escaping.
   */
  public static String getCVParam(String strAccession, String strName, String strValue) {
	    StringBuilder buf = new StringBuilder();
	    buf.append("<cvParam cvLabel=\"psi\" accession=\"");
	    buf.append(strAccession);
	    buf.append("\" name=\"");
	    buf.append(strName);
	    buf.append("\" value=\"");
	    buf.append(strValue);
	    buf.append("\" />");
	    return buf.toString();
	  }
  

  /**
   * Builds one MS level 2 spectrum element for a single precursor peak. The precursor's m/z,
   * charge and intensity go in as cvParams, and the fragment peaks as two Base64 arrays. The id is
   * used both as the spectrum id and as the acquisition number.
   */
  private static String getDaughterSpectrum(double mz, int z, double i, double masses[], double intensities[], int id){
	    StringBuilder buf = new StringBuilder();
	    buf.append("\t\t");
	    buf.append("<spectrum id=\"");
	    buf.append(id);
	    buf.append("\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<spectrumDesc>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<spectrumSettings>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("<acqSpecification spectrumType=\"continuous\" methodOfCombination=\"sum\" count=\"1\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t");
	    buf.append("<acquisition acqNumber=\"");
	    buf.append(id);
	    buf.append("\"/>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("</acqSpecification>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("<spectrumInstrument msLevel=\"2\"/>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</spectrumSettings>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<precursorList count=\"1\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    // spectrumRef="0" points every fragment spectrum back to the survey spectrum, which
	    // getSurveySpectrum always writes with id 0.
	    buf.append("<precursor msLevel=\"1\" spectrumRef=\"0\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t");
	    buf.append("<ionSelection>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t\t");
	    buf.append(getCVParam("PSI:1000040", "MassToChargeRatio", String.valueOf(mz)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t\t");
	    buf.append(getCVParam("PSI:1000041", "ChargeState", String.valueOf(z)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t\t");
	    buf.append(getCVParam("PSI:1000042", "Intensity", String.valueOf(i)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t");
	    buf.append("</ionSelection>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t\t");
	    buf.append("<activation/>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("</precursor>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</precursorList>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</spectrumDesc>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<mzArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    // The length attribute counts values, not bytes: 5 masses give length="5" over 40 encoded
	    // bytes.
	    buf.append("<data precision=\"64\" length=\"");
	    buf.append(masses.length + "\" endian=\"big\">");
	    buf.append(Tag.LINE_RETURN);
	    // Masses pass through this class's convert, which rounds each value, while intensities at
	    // the matching step below go through NumberUtils.convert.
	    buf.append(Base64.encodeBytes(convert(masses)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</data>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</mzArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<intenArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<data precision=\"64\" length=\"");
	    buf.append(intensities.length);
	    buf.append("\" endian=\"big\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append(Base64.encodeBytes(NumberUtils.convert(intensities)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</data>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</intenArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t");
	    buf.append("</spectrum>");
	    buf.append(Tag.LINE_RETURN);
	    return buf.toString();
	  }

  /**
   * Collects the precursor spectrum's peaks into parallel arrays and writes the survey spectrum as
   * id 0. For the three MS/MS-style types, it then writes one fragment spectrum per precursor peak
   * that has a non-empty daughter spectrum. Daughters are fetched by the same index as the
   * precursor peak.
   */
  private static String getSpectrumList(Spectra spectra) throws SpectraLoadingException{
	    Spectrum precursor = spectra.getPrecursorSpectrum();
	    int nPeaks = precursor.getNumberOfPeaks();
	    double masses[] = new double[nPeaks];
	    int charges[] = new int[nPeaks];
	    double intensities[] = new double[nPeaks];
	    // Index i in masses, charges and intensities always refers to the same precursor peak, and
	    // the daughter loop below relies on that alignment.
	    for(int i = 0; i < nPeaks; i++){
	      masses[i] = precursor.getPeakMass(i);
	      charges[i] = (int)precursor.getPeakCharge(i);
	      intensities[i] = precursor.getPeakIntensity(i);
	    }

	    // The count covers the survey spectrum plus one per precursor peak. With 4 peaks and type
	    // "MSMS" it is 5, and for any other type it stays 1.
	    int nCount = 1;
	    String strSpectrumType = spectra.getType();
	    if(strSpectrumType.equalsIgnoreCase("MS_MSMS") || 
	        strSpectrumType.equalsIgnoreCase("MSMS") ||
	        strSpectrumType.equalsIgnoreCase("Electrospray-Shotgun")){
	      nCount = nPeaks + 1;
	    }

	    StringBuilder buffer = new StringBuilder();
	    buffer.append("\t");
	    buffer.append("<spectrumList count=\"");
	    buffer.append(nCount);
	    buffer.append("\">");
	    buffer.append(Tag.LINE_RETURN);
	    buffer.append(getSurveySpectrum(spectra, masses, intensities));
	    // Same three-way type test as above, so the daughter loop runs exactly when the count
	    // included the peaks.
	    if(strSpectrumType.equalsIgnoreCase("MS_MSMS") || 
	        strSpectrumType.equalsIgnoreCase("MSMS") ||
	        strSpectrumType.equalsIgnoreCase("Electrospray-Shotgun")){
	      for(int i = 0; i < nPeaks; i++){
	        Spectrum daughter = spectra.getDaughterSpectrum(i);
	        double dmasses[] = new double[0];
	        double dintensities[] = new double[0];
	        // A null daughter leaves both arrays empty, so the length check below skips that peak.
	        if(daughter != null){
	          int daughterPeaks = daughter.getNumberOfPeaks();
	          dmasses = new double[daughterPeaks];
	          dintensities = new double[daughterPeaks];
	          for(int j = 0; j < daughterPeaks; j++){
	            dmasses[j] = daughter.getPeakMass(j);
	            dintensities[j] = daughter.getPeakIntensity(j);
	          }
	        }

	        if(dmasses.length > 0){
	          // Ids start at 1 because 0 belongs to the survey spectrum; peak 0 becomes spectrum
	          // 1, peak 1 becomes spectrum 2, and so on.
	          buffer.append(getDaughterSpectrum(NumberUtils.roundNumber(masses[i]),
	              charges[i], intensities[i],
	              dmasses,
	              dintensities,
	              i +1));
	        }
	      }
	    }

	    buffer.append("\t");
	    buffer.append("</spectrumList>");
	    buffer.append(Tag.LINE_RETURN);

	    return buffer.toString();
	  }

  /**
   * Builds the MS level 1 survey spectrum with id 0 from the precursor peak arrays. Its
   * acquisition element carries the processing parameters' survey XML when they can be loaded.
   */
  private static String getSurveySpectrum(Spectra spectra, double masses[], double intensities[]){
	    StringBuilder buf = new StringBuilder();
	    buf.append("\t\t");
	    buf.append("<spectrum id=\"0\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<spectrumDesc>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<spectrumSettings>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("<acqSpecification spectrumType=\"continuous\" methodOfCombination=\"sum\" count=\"1\">");
	    buf.append(Tag.LINE_RETURN);
	    ProcessingParameters params = null;
	    // A loading failure is printed and then handled exactly like absent parameters, so the
	    // survey spectrum is still written.
	    try{
	      params = spectra.getProcessingParameters();
	    } catch (SpectraLoadingException e){
	      e.printStackTrace();
	    }
	    // Without parameters the acquisition element is self-closing; otherwise the parameter XML
	    // is nested inside at one more tab of indent.
	    if(params == null){
	      buf.append("\t\t\t\t\t\t");
	      buf.append("<acquisition acqNumber=\"0\"/>");
	      buf.append(Tag.LINE_RETURN);	
	    } else {
	      buf.append("\t\t\t\t\t\t");
	      buf.append("<acquisition acqNumber=\"0\">");
	      buf.append(Tag.LINE_RETURN);
	      buf.append(params.getSurveyMzDataXML("\t\t\t\t\t\t\t"));
	      buf.append("\t\t\t\t\t\t");
	      buf.append("</acquisition>");
	      buf.append(Tag.LINE_RETURN);	
	    }
	    buf.append("\t\t\t\t\t");
	    buf.append("</acqSpecification>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t\t");
	    buf.append("<spectrumInstrument msLevel=\"1\"/>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</spectrumSettings>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</spectrumDesc>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<mzArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<data precision=\"64\" length=\"");
	    buf.append(masses.length);
	    buf.append("\" endian=\"big\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append(Base64.encodeBytes(convert(masses)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</data>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</mzArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("<intenArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("<data precision=\"64\" length=\"");
	    buf.append(intensities.length);
	    buf.append("\" endian=\"big\">");
	    buf.append(Tag.LINE_RETURN);
	    buf.append(Base64.encodeBytes(NumberUtils.convert(intensities)));
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t\t");
	    buf.append("</data>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t\t");
	    buf.append("</intenArrayBinary>");
	    buf.append(Tag.LINE_RETURN);
	    buf.append("\t\t");
	    buf.append("</spectrum>");
	    buf.append(Tag.LINE_RETURN);
	    return buf.toString();
	  }
	  
	 /**
	  * Builds one self-closing userParam element, with the name and value inserted without
	  * escaping.
	  */
	 public static String getUserParam(String strName, String strValue) {
	    StringBuilder buf = new StringBuilder();
	    buf.append("<userParam name=\"");
	    buf.append(strName);
	    buf.append("\" value=\"");
	    buf.append(strValue);
	    buf.append("\" />"); 
	    return buf.toString();
	  }

	/**
	 * setProperties runs first so the output folder exists before any writing. initialise then
	 * parses the workflow, so a malformed file fails the constructor rather than writeNLDXML.
	 */
	public NLDXMLWriter(File workflowFile, Properties properties, Spectra spectra, String queryID, Project project, String sampleTrackingID) throws IOException, SAXException
	{
		
		_workflowFile = workflowFile;
		_spectra = spectra;
		_queryID = queryID;
		_project = project;
		_sampleTrackingID = sampleTrackingID;
		setProperties(properties);
		initialise();
		
	}
	
	/**
	 * Parses the workflow file into _workflow and records the file on it. It then chooses where
	 * _result comes from according to the workflow's query type.
	 */
	private void initialise() throws IOException, SAXException
	{
		
		XMLHandler xmlHandler = new XMLHandler();
		// The handler is what collects the workflow while xmlHandler drives the parse; getWorkflow
		// is read only after handle returns.
		WorkflowHandler handler = new WorkflowHandler( true );
		
		BufferedReader reader = new BufferedReader(new FileReader(_workflowFile, StandardCharsets.UTF_8));
		xmlHandler.handle(reader, handler);
		_workflow = handler.getWorkflow();
		_workflow.setXMLFile( _workflowFile );
		
		int queryType = _workflow.getQueryType( );
		String searchType = null;
		// Only types 2 and 3 take the text-extraction path and use the "FIS_MASSMATCH" search
		// type; every other type takes the result the workflow parse already built.
		if ( queryType == 2 || queryType == 3) {
			searchType =  "FIS_MASSMATCH" ;

			// For query types 2 and 3 the workflow file is read a second time as plain text. Every
			// line from one containing "<RESULT" through the first line, itself included, containing
			// "</RESULT" is kept, with both tag lines included. Lines are joined with no separator,
			// and several RESULT blocks end up concatenated.
			BufferedReader bufReader     = new BufferedReader ( new FileReader ( _workflowFile, StandardCharsets.UTF_8 ));	
			StringBuilder  buf           = new StringBuilder();
			String line = null;
			boolean bWrite = false;
			
			while ( (line = bufReader.readLine()) != null){
				if (line.indexOf("<RESULT") > -1){
					bWrite = true;
				}
				// The closing-tag check comes before the bWrite check, so the "</RESULT" line is
				// appended once here and then bWrite is already false.
				if (line.indexOf("</RESULT") > -1){
					buf.append(line);
					bWrite = false;
				}
				if (bWrite){
					buf.append(line);
				}
			}
			bufReader.close();

			// If parsing fails, the exception is printed and passed on.
			try{
				_result = Result.fromXml( buf.toString() , searchType );
			}catch(Exception ex) {
				ex.printStackTrace();
				throw ex;
			}
					
			
		}
		else {
		// Any query type other than 2 or 3 uses the result that came with the structured workflow
		// parse.
		_result = _workflow.getWorkflowResult();
		}
		
		
	}
	
	/**
	 * Reads only the "dir" property and creates that directory with any missing parents. Without
	 * it, _folder keeps its previous value, which is null on the constructor's first call.
	 */
	public void setProperties(Properties properties)
	{
		String workingDirPath = properties.getProperty("dir");
		if(workingDirPath != null)
		{
			_folder = new File(workingDirPath);
			// The boolean from mkdirs is not checked; a folder that cannot be created shows up
			// later as an exception when the output file is opened.
			_folder.mkdirs();
		}
	}
	
	/**
	 * Replaces the characters that XML text may not hold as they are: "A & <B>" gives
	 * "A &amp; &lt;B&gt;". Null gives "null", as concatenating it would.
	 */
	private static String escapeText(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Closes the Experiment and ExperimentCollection elements that writeStart opened, so it must
	 * be the last write.
	 */
	private void writeEnd(Writer writer) throws IOException {
		  String lineSep = System.getProperty("line.separator");
		  
		  writer.write("</Experiment>");
		  writer.write(lineSep);
		  writer.write("</ExperimentCollection>");
		  writer.write(lineSep);
		  
		  

	}
	
	/**
	 * Writes one GelFreeIdentification per protein with curate mode 2. Any exception is printed
	 * and passed on, and the file is closed either way.
	 */
	public void writeNLDXML() throws Exception
	{
		BufferedWriter writer = null;
		try
		{
		String lineSep = System.getProperty("line.separator");
		// The file name joins the workflow name, its ID and a fixed suffix: name "Run" with ID 7
		// gives "Run7_ProgenesisLC-MS.xml".
		String name = _workflow.getName() + _workflow.getID() + "_ProgenesisLC-MS.xml";
		
		File output = new File(_folder, name);
		writer = new BufferedWriter(new FileWriter(output, StandardCharsets.UTF_8));
		
		// writeStart must come first: besides writing the header, it sets _isIA, which picks the
		// branches below.
		writeStart(writer);
		
		String databankID = null;
		
		// Only ion-accounting and databank-search queries supply a databank ID and an engine type.
		// For any other query, databankID stays null (written as "null") and the PLGS score is
		// used.
		JobQuery query = _workflow.getQuery( _queryID );
		boolean bPLGS_SEARCH = true;
		 if ( query instanceof IonAccountingQuery ) {
			  IonAccountingQuery iaQuery = ( IonAccountingQuery )query;
			  databankID = iaQuery.getSearchDatabaseIdentifier();
			  if (!iaQuery.getSearchEngineType().equals("PLGS")){
				  bPLGS_SEARCH = false;
			  }
			} else if ( query instanceof DatabankSearchQuery ) {
			
			  DatabankSearchQuery dbQuery = ( DatabankSearchQuery )query;
			  databankID = dbQuery.getSearchDatabaseIdentifier();
			  if (!dbQuery.getSearchEngineType().equals("PLGS")){
				  bPLGS_SEARCH = false;
			  }
			}
		
		Collection<DatabankEntryMatch> proteins = _result.getDatabankEntryMatches();
		for (DatabankEntryMatch protein:proteins)
		{	
			// Proteins with any curate mode other than 2 are skipped entirely, with no output at
			// all.
			if(protein.getCurateMode() == 2) {
				writer.write("<GelFreeIdentification>");
				writer.write(lineSep);
				
				writer.write("<Accession>"+protein.getAccNo()+"</Accession>");
				writer.write(lineSep);
				writer.write("<Description>"+escapeText(protein.getDescription())+"</Description>");
				writer.write(lineSep);
				writer.write("<Calculated_molecular_weight>"+protein.getMass()+"</Calculated_molecular_weight>");
				writer.write(lineSep);
				writer.write("<Calculated_isoelectric_point>"+protein.getIsoelectricPoint()+"</Calculated_isoelectric_point>");
				writer.write(lineSep);
				
				float id_score = 0;
				// The score comes from PLGS when the engine type is exactly "PLGS", otherwise from
				// the Mascot field.
				if(bPLGS_SEARCH){
				   id_score = protein.getPLGSScore();
				}else{
				  id_score = protein.getMascotScore();
				}
				NumberFormat formatter;
				// With pattern "#.0" the score has one decimal and no forced leading zero: 42.37
				// gives "42.4" and 0.5 gives ".5".
				formatter = new DecimalFormat("#.0");
				String strScore = formatter.format(id_score);
					

				writer.write("<Identification_score>"+strScore+"</Identification_score>");
				writer.write(lineSep);

			
				writer.write("<Database>"+databankID+"</Database>");
				writer.write(lineSep);
				
				
				// Only sequence matches selected by the argument 2 become PeptideItem entries.
				Collection<SequenceMatch> sequences = protein.getSequenceMatches(2);
				for (SequenceMatch seqM:sequences) {

					writer.write("<PeptideItem>");
					writer.write(lineSep);
					
					writer.write("<Sequence>"+seqM.getPeptideMatch().getSequence()+"</Sequence>");
					Log.log(10, "seq = " + seqM.getPeptideMatch().getSequence());
					writer.write(lineSep);
					
					writer.write("<Start>"+seqM.getStart()+"</Start>");
					writer.write(lineSep);
					
					writer.write("<End>"+seqM.getEnd()+"</End>");
					writer.write(lineSep);
					
					//get query mass associated to the peptide
					Iterator<MassMatch> iterator = null;
					PeptideMatch pm = null;
					MassMatch mm = null;
					QueryMass qm = null;

					// These defaults are what get written when no mass match is found, so a
					// missing match shows as score 0 and spectrum reference 0.
					int id = 0;
					int qmID = 0;
					float score = 0;

					// In IA mode the spectrum reference comes straight from the peptide match's
					// query mass ID. The score is taken from the first mass match with the same
					// peptide id, regardless of its curate mode.
					if(_isIA){
						qmID = seqM.getPeptideMatch().getQueryMassID();
						int pepID = seqM.getPeptideMatch().getId();

						Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
						iterator = massMatches.iterator();
						while (iterator.hasNext()) {
							mm = iterator.next();
							if(mm.getPeptideMatch().getId() == pepID){
								score = mm.getScore();
								break;
							}
						}
					}else{
						int pepID = seqM.getPeptideMatch().getId();
						Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
						iterator = massMatches.iterator();
						while (iterator.hasNext()) {
							mm = iterator.next();
							if(mm.getPeptideMatch().getId() == pepID){
								if(mm.getCurateMode() == 2){
									score = mm.getScore();
									qm  = mm.getQueryMass(); 
									qmID = _result.getQueryMassId(qm);
									break;
								}
							}
						}
					}

					writer.write("<Score>"+NumberUtils.roundNumber(score, 2)+"</Score>");
					writer.write(lineSep);



					writer.write("<SpectrumReference>"+qmID+"</SpectrumReference>");
					writer.write(lineSep);
					writer.write("<additional>");
					writer.write(lineSep);


					// Every mass match with curate mode 2 for this peptide writes its own
					// precursor block, so two such matches give two sets of Precursor_ elements
					// under one additional element.
					int pepMatchID = seqM.getPeptideMatch().getId();
					Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
					iterator = massMatches.iterator();
					while (iterator.hasNext()) {
						mm = iterator.next();
						if(mm.getCurateMode() == 2){
							pm = mm.getPeptideMatch();
							String type = pm.getIAType();
							id = mm.getPeptideMatch().getId();

							if(id == pepMatchID){
								qm  = mm.getQueryMass(); 
								float fMHp = 0;
								int nCharge = qm.getCharge();

								// In IA mode the constant 1.007825 is added to M, so M = 1000.0
								// gives about 1001.0078. Otherwise M is multiplied by the charge
								// and rounded to 4 places, so M = 500.25 at charge 2 gives 1000.5.
								if(_isIA){
									fMHp = qm.getM() + 1.007825f;
								}else{
									fMHp = NumberUtils.roundNumber(qm.getM() * qm.getCharge(), 4);
								}

								//<Precursor_mass>
								writer.write("<Precursor_mass>"+fMHp+"</Precursor_mass>");
								writer.write(lineSep);
								
								//<Precursor_charge>
								writer.write("<Precursor_charge>"+nCharge+"</Precursor_charge>");
								writer.write(lineSep);
								//<Precursor_intensity>
								if(_isIA){
									writer.write("<Precursor_intensity>"+qm.getIntensity()+"</Precursor_intensity>");
									writer.write(lineSep);

									//<Precursor_error_in_ppm>
									float ppmError = mm.getMassErrorPPM();
									writer.write("<Precursor_error_in_ppm>"+ppmError+"</Precursor_error_in_ppm>");
									writer.write(lineSep);
								}
								
								
								//<Precursor_retention_time_in_minutes>
								float fRT = qm.getRetentionTime();
								// A negative retention time is written as 0, so -1.5 becomes 0.0.
								if(fRT < 0){
									fRT = 0;
								}
								
					

								writer.write("<Precursor_retention_time_in_minutes>"+fRT+"</Precursor_retention_time_in_minutes>");
								writer.write(lineSep);
								
								if(_isIA){
									//<Product_ion_mass_RMS_error>
									writer.write("<Product_ion_mass_RMS_error>"+seqM.getRMSMassError()+"</Product_ion_mass_RMS_error>");
									writer.write(lineSep);

									//<Product_ion_retention_time_RMS_error>
									writer.write("<Product_ion_retention_time_RMS_error>"+seqM.getRMSRTError()+"</Product_ion_retention_time_RMS_error>");
									writer.write(lineSep);
								}

								writer.write("<Weighted_average_charge_state>"+qm.getAverageCharge()+"</Weighted_average_charge_state>");
								writer.write(lineSep);


								//<Modification>
								if (type.equals("VAR_MOD") ){
									// Positions run from 0 to the peptide length inclusive, one
									// more than the residue count.
									for (int i = 0; i < pm.getLength() + 1; i++){
										AminoAcidModifierReagent mod = pm.getModifier(i);
										if (mod == null){
											continue;
										}
										int nType = mod.getModificationType();
										String modName = mod.getName();
										int npos = i;
										// Modification type 0 is reported at position 0 and type 1
										// at length + 1. For an 8-residue peptide, a type 1
										// modifier found at index 8 is written at position 9;
										// other types keep their index.
										if (nType == 0) {
											npos = 0;
										}else if (nType == 1) {
											npos = pm.getLength() + 1;
										}
										writer.write("<Match Type=\"match with variable modification\">");
										writer.write(lineSep);
										writer.write("<Modification type=\"variable\" position=\""+ npos + "\">" + modName+"</Modification>");
										writer.write(lineSep);
										writer.write("</Match>");
										writer.write(lineSep);
									}
								}else if (type.equals("PEP_FRAG_1")){
									boolean bModified = false;
									for (int i = 0; i < pm.getLength() + 1; i++){
										AminoAcidModifierReagent mod = pm.getModifier(i);
										if (mod == null){
											continue;
										}
										bModified = true;
										int nType = mod.getModificationType();
										String modName = mod.getName();
										int npos = i;
										if (nType == 0) {
											npos = 0;
										}else if (nType == 1) {
											npos = pm.getLength() + 1;
										}
										writer.write("<Match Type=\"match with fixed modification\">");
										writer.write(lineSep);
										writer.write("<Modification type=\"fixed\" position=\""+ npos + "\">" + modName+"</Modification>");
										writer.write(lineSep);
										writer.write("</Match>");
										writer.write(lineSep);
									}
									
									// A PEP_FRAG_1 match with no modifier at any position still
									// gets one "pass one match" element.
									if (!bModified) {
										writer.write("<Match Type=\"pass one match\">");
										writer.write("</Match>");
										writer.write(lineSep);
									}
								}else if (type.equals("PEP_FRAG_2")){
									writer.write("<Match Type=\"pass two match\">");
									writer.write("</Match>");
									writer.write(lineSep);
								}else if (type.equals("IN_SOURCE")) {
									writer.write("<Match Type=\"in source match\">");
									writer.write("</Match>");
									writer.write(lineSep);
								}else if (type.equals("MISSING_CLEAVAGE")) {
									writer.write("<Match Type=\"match with missed cleavage\">");
									writer.write("</Match>");
									writer.write(lineSep);
								}else if (type.equals("NEUTRAL_LOSS-H20") ||
										  type.equals("NEUTRAL_LOSS-NH3") ) {
									writer.write("<Match Type=\"match with neutral loss\">");
									writer.write("</Match>");
									writer.write(lineSep);
								}
							}
						}
					}

					writer.write("</additional>");
					writer.write(lineSep);
					writer.write("</PeptideItem>");
					writer.write(lineSep);

				}

				// Protein-level extras are written only in IA mode; in other modes this additional
				// element stays empty.
				writer.write("<additional>");
				writer.write(lineSep);

				if(_isIA){
					//<Number_of_product_ions>
					writer.write("<Number_of_product_ions>"+protein.getNumberOfFragmentIonMatches()+"</Number_of_product_ions>");
					writer.write(lineSep);

					//<Average_precursor_RMS_mass_error>
					writer.write("<Average_precursor_RMS_mass_error>"+protein.getPrecusorRMSMassError()+"</Average_precursor_RMS_mass_error>");
					writer.write(lineSep);

					//<Average_product_ion_RMS_retention_time_error>
					writer.write("<Average_product_ion_RMS_retention_time_error>"+protein.getFragmentRMSRTError()+"</Average_product_ion_RMS_retention_time_error>");
					writer.write(lineSep);

					//<Average_product_ion_RMS_mass_error>
					writer.write("<Average_product_ion_RMS_mass_error>"+protein.getFragmentRMSMassError()+"</Average_product_ion_RMS_mass_error>");
					writer.write(lineSep);

					writer.write("<Number_of_unique_modified_peptides>"+protein.getNumberVarModPeptides()+"</Number_of_unique_modified_peptides>");
					writer.write(lineSep);
				}

				if(_isIA){
					writer.write("<Number_of_theoretical_peptides>"+protein.getNumberTheoreticalPeptides()+"</Number_of_theoretical_peptides>");
					writer.write(lineSep);
					writer.write("<Number_of_unique_peptides>"+protein.getNumberPeptides()+"</Number_of_unique_peptides>");
					writer.write(lineSep);
				}

				writer.write("</additional>");
				writer.write(lineSep);
				writer.write("</GelFreeIdentification>");
				writer.write(lineSep);		
			}

		}
		
		// Closing tags are written only after every protein has been written, so the file is
		// complete only when the loop finishes without an exception.
		writeEnd( writer );

		// Flush and close happen here on success. The finally block closes again, which has no
		// effect on an already closed writer but does release the file after an exception.
		writer.flush();
		writer.close();
		
		}catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}finally {
			if(writer != null)
				writer.close();
		}
		
	}

	/**
	 * Looks up the sample and takes the instrument mode from the spectra's processing parameters,
	 * or from the sample's template when there are none. It sets _isIA from that mode, then writes
	 * the XML declaration and the opening Experiment elements that writeEnd later closes.
	 */
	private void writeStart(Writer writer) throws IOException, SpectraLoadingException {
		Date date = new Date();
		// The pattern gives the day name, day, month name, year, 24-hour time and numeric zone
		// offset, formatted with the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
		String strDate = formatter.format(date);
		
		SampleTracking st = _project.getSampleTracking(_sampleTrackingID);
		ProcessingParameters pparams = _spectra.getProcessingParameters();
		String instrument = null;
		// fall back to the sample's template when the spectra carry no parameters
		if (pparams == null) {
			ProcessingParametersTemplate ppt = st.getProcessingParametersTemplate();
			instrument = ppt.getInstrumentMode();
		} else {
			instrument = pparams.getInstrumentMode();
		}
		// IA mode is on only for the exact, case-sensitive instrument mode "Electrospray-Shotgun";
		// any other value turns it off for the whole file.
		_isIA = instrument.equals("Electrospray-Shotgun");
		
		String lineSep = System.getProperty("line.separator");
		
		// The declaration says UTF-8, which matches the charset writeNLDXML opens the FileWriter
		// with.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		writer.write(lineSep);
		writer.write("<!-- Creation date: " + strDate + "-->");
		writer.write(lineSep);
		writer.write("<ExperimentCollection version=\"2.1\">");
		writer.write(lineSep);
		writer.write("<Experiment>");
		writer.write(lineSep);
		// Project name and raw data path are escaped because they are free text; accessions,
		// sequences and modification names later in the file are written as given.
		writer.write("<Title>" + escapeText(_project.getName()) + "</Title>");
		writer.write(lineSep);
		writer.write("<description>");
		writer.write(lineSep);
		writer.write("<sampleName>" + escapeText(st.getRawDataPath()) + "</sampleName>");
		writer.write(lineSep);
		writer.write("<sampleDescription comment=\"\"/>");
		writer.write(lineSep);
		writer.write("</description>");
		writer.write(lineSep);
	}
}
