/*
 * Reads a workflow XML file of search results and writes the curated protein and peptide
 * identifications in it to an XML document of GelFreeIdentification elements inside an
 * ExperimentCollection. The constructor parses the workflow once and keeps the Workflow and Result
 * objects in fields. writeNLDXML then walks the curated DatabankEntryMatch objects, their
 * SequenceMatch objects and each peptide's MassMatch objects, writing one element per protein and
 * per peptide. writeStart must run before that walk because it sets the instrument-mode flag,
 * which picks the fields written and the way scores are looked up. A second group of static
 * helpers builds mzData spectrum text: a survey spectrum plus one daughter spectrum per precursor
 * peak, with peak arrays encoded as big-endian 64-bit doubles in Base64.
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
import uk.co.telredex.tracking.Sample;
import uk.co.telredex.tracking.SampleTracking;
import uk.co.telredex.utils.Base64;
import uk.co.telredex.utils.Log;
import uk.co.telredex.utils.NumberUtils;
import uk.co.telredex.utils.Tag;
import uk.co.telredex.utils.XMLHandler;
import uk.co.telredex.utils.preferences.ProteinProbePreferences;
import uk.co.telredex.utils.remote.JobQuery;
import uk.co.telredex.utils.resultHelpers.DatabankEntryMatch;
import uk.co.telredex.utils.resultHelpers.FragmentIon;
import uk.co.telredex.utils.resultHelpers.MassMatch;
import uk.co.telredex.utils.resultHelpers.PeptideMatch;
import uk.co.telredex.utils.resultHelpers.QueryMass;
import uk.co.telredex.utils.resultHelpers.Result;
import uk.co.telredex.utils.resultHelpers.SequenceMatch;
import uk.co.telredex.utils.resultHelpers.Workflow;
import uk.co.telredex.utils.resultHelpers.WorkflowHandler;

/**
 * The writeNLDXML() method in this class writes the curated protein and peptide identifications
 * read from a workflow XML file into an NLD XML file.
 */
public class NLDXMLWriter
{
	private static final int NO_MATCH=-1;
	private static final int OTHER_MATCH=0;
	private static final int MATCH=1;
	
	//file where input xml is read from
	private File m_workflowFile;
	
	//output directory
	private File m_dir;
	
	/**
	 * Parsed workflow, set once by initialise. writeNLDXML reads its name, ID, query and fragment
	 * ions.
	 */
	private Workflow m_workflow;
	
	//result object which has information about identifications
	private Result m_result;
	
	//query object id
	private String m_queryID;
	
	//sample tracking id
	private String m_sampleTrackingID; 
	
	//spectra
	private Spectra m_spectra;

	//project object
	private Project m_project;
	
	//true when the instrument mode is Electrospray-Shotgun
	private boolean m_isIA = true;
	
    /**
     * Creates a new <code>NLDXMLWriter</code> instance.
     * 
     * @param workflowFile input xml (which contains the results) file
     * @param properties properties holding the output dir
     * @param spectra Spectra object
     * @param queryID query id
     * @param project Project object
     * @param sampleTrackingID sample tracking id
     * @throws IOException
     * @throws SAXException
     */
    public NLDXMLWriter(File  workflowFile, Properties properties,Spectra spectra,String queryID,Project project,String sampleTrackingID) throws IOException, SAXException {

    	// initialise reads m_workflowFile, so that field must be assigned before it runs. Any
    	// IOException or SAXException from parsing leaves the constructor, and no writer is
    	// created.
    	m_workflowFile=workflowFile;
    	m_spectra=spectra;
        m_queryID=queryID;
        m_project=project;
        m_sampleTrackingID=sampleTrackingID;
        setProperties(properties);
        initialise();

    	
    }
    
    /**
     * Sets the output dir from the "dir" property
     * @param properties
     */
	public void setProperties(Properties properties) {
		// With no "dir" property m_dir stays null. new File(null, name) in writeNLDXML then
		// resolves the bare name against the working directory.
		String workingDirPath = properties.getProperty("dir");
		if (workingDirPath != null) {
			m_dir = new File(workingDirPath);
			// mkdirs creates any missing parent directories too. Its boolean result is not
			// checked, so a directory that can't be made shows up only when the output file is
			// opened.
			m_dir.mkdirs();
		}
    }
    
	/**
	 * Reads all the results from the input xml
	 * @throws IOException
	 * @throws SAXException
	 */
	private void initialise() throws IOException, SAXException {

        // WorkflowHandler receives the parse events from XMLHandler and assembles the Workflow
        // that getWorkflow returns.
        XMLHandler xmlHandler = new XMLHandler();
        WorkflowHandler handler = new WorkflowHandler(true);        
        BufferedReader reader = new BufferedReader( new FileReader(m_workflowFile, StandardCharsets.UTF_8) );
        xmlHandler.handle(reader, handler);            
        m_workflow=handler.getWorkflow();
        m_workflow.setXMLFile(m_workflowFile);          
        // For query types 2 and 3 the result is not taken from the parsed workflow. Instead the
        // RESULT element is cut out of the file as raw text and parsed with search type
        // FIS_MASSMATCH.
        int queryType=m_workflow.getQueryType();
        String searchType=null;
        if(queryType==2 || queryType==3){
        	searchType="FIS_MASSMATCH";
    		// The file is read a second time, line by line, only to collect the RESULT element
    		// text.
    		BufferedReader bufReader = new BufferedReader(new FileReader(m_workflowFile, StandardCharsets.UTF_8));
    		String line=null;
    		StringBuffer buf=new StringBuffer();
          
    		//collect the RESULT element lines
    		boolean bWrite=false;
    	    // Every line from one containing "<RESULT" up to the next one containing "</RESULT" is
    	    // kept, and lines are joined with no separator. A one-line element is kept once,
    	    // because the closing branch clears bWrite before the copy step. Several such elements
    	    // are concatenated into one string.
    	    while((line=bufReader.readLine())!=null){
  
    	    	if(line.indexOf("<RESULT")>-1){
    	    		bWrite=true;
    	    	}
    	    	if(line.indexOf("</RESULT")>-1){
    	    	buf.append(line);
    	    		bWrite=false;
    	    	}
    	    	
    	    	if(bWrite){
    	    		buf.append(line);
    	    	}

    
    	    }   
    		// The second reader is closed before parsing, so a parse failure below doesn't leave
    		// it open.
    		bufReader.close();
    	    

    		// A parse failure is printed and passed on, as writeNLDXML depends on m_result.
    		try{
    			m_result=Result.fromXml(buf.toString(), searchType);
    			
    			
    		}catch(Exception ex){
    			ex.printStackTrace();
    			throw ex;
    		}
        }else{
        	   // Other query types use the result already held by the parsed workflow.
        	   m_result=m_workflow.getWorkflowResult();
        }
	}

	/**
	 * Writes out identification info of all curated proteins and their peptides
	 *
	 */
    public void writeNLDXML() throws Exception
    {
    	// Any exception in the body is printed here and passed on. The file is closed either way,
    	// and holds what was written before the failure.
    	BufferedWriter writer = null;
    	try{
       
	
		// The platform line separator is used, so the output's line endings depend on the system
		// that runs this.
		String lineSep = System.getProperty("line.separator");

		//get fragment ion info from result object
		Collection<FragmentIon> ions = null;
		try {
			// A SAXException or IOException from fetching fragment ions is only logged. Writing
			// then continues with ions null.
			ions = m_workflow.getWorkflowResult().getFragmentIons();
		} catch (SAXException sax) 
		{
				Log.log(30, sax);
		} catch (IOException iox) 
		{
				Log.log(30, iox);
		}
        
		// Example: a workflow named Run with ID 12 gives the file name Run12_ProgenesisLC-MS.xml
		// in m_dir.
		String name = m_workflow.getName() + m_workflow.getID() + "_ProgenesisLC-MS.xml";

		File output = new File(m_dir,name);

		// FileWriter replaces any existing file of that name. The output is UTF-8, matching the
		// encoding that writeStart declares.
		writer = new BufferedWriter(new FileWriter(output, StandardCharsets.UTF_8));
		
        // writeStart must come before the protein loop. It sets m_isIA from the instrument mode,
        // and until then the field keeps its default of true.
        writeStart(writer);
        
        String databankID = null;
        // The query selected by m_queryID supplies the databank identifier and the search engine
        // type. If it is neither query class, databankID stays null and is written as "null", and
        // the PLGS score is used.
        JobQuery query = m_workflow.getQuery(m_queryID);
        
        boolean bPLGS_SEARCH = true;
        if(query instanceof IonAccountingQuery){
    		IonAccountingQuery iaQuery = (IonAccountingQuery)query;
    		databankID = iaQuery.getSearchDatabaseIdentifier();
    		// Any engine type other than PLGS switches the protein score to the Mascot score.
    		// equals is called on the returned type, so a null type throws.
    		if(!iaQuery.getSearchEngineType().equals("PLGS"))
    			bPLGS_SEARCH = false;
    	}
    	else if(query instanceof DatabankSearchQuery){
    		DatabankSearchQuery dbQuery = (DatabankSearchQuery)query;
    		databankID = dbQuery.getSearchDatabaseIdentifier();
    		if(!dbQuery.getSearchEngineType().equals("PLGS"))
    			bPLGS_SEARCH = false;
    	}
        
        //get all protein info
		Collection<DatabankEntryMatch> proteins = m_result.getDatabankEntryMatches();
		// Only proteins with curate mode 2 produce output; every other protein is passed over
		// without writing anything.
		Iterator<DatabankEntryMatch> protItor = proteins.iterator();
		while(protItor.hasNext()){
			DatabankEntryMatch protein = protItor.next();
			
			//curated
			if(protein.getCurateMode()==2){
				// Accession, molecular weight, isoelectric point and databank are written as they
				// are; only the description goes through escapeText.
				writer.write("<GelFreeIdentification>");
				writer.write(lineSep);
				writer.write( "<Accession>" + protein.getAccNo() + "</Accession>");
				writer.write(lineSep);
				writer.write( "<Description>" + escapeText(protein.getDescription()) + "</Description>");
				writer.write(lineSep);
				writer.write("<Calculated_molecular_weight>" + protein.getMass() + "</Calculated_molecular_weight>");
				writer.write(lineSep);
				writer.write( "<Calculated_isoelectric_point>" + protein.getIsoelectricPoint() + "</Calculated_isoelectric_point>");
				writer.write(lineSep);
				float id_score=0;
				if(bPLGS_SEARCH)
					id_score = protein.getPLGSScore();
				else
					id_score = protein.getMascotScore();
				// The pattern has no required integer digit and uses the default locale's symbols.
				// So 57.26 formats as "57.3", 0.4 as ".4", and the separator may be a comma in
				// some locales. DecimalFormat rounds half-even.
				NumberFormat formatter = new DecimalFormat("#.0");
				String strScore =  formatter.format(id_score);
				writer.write( "<Identification_score>" + strScore + "</Identification_score>");
				writer.write(lineSep);
				writer.write( "<Database>" + databankID + "</Database>");
				writer.write(lineSep);	
				//get all sequence matches 
				Collection<SequenceMatch> sequences = protein.getSequenceMatches(2);
				// Each sequence match returned for argument 2 becomes one PeptideItem element.
				Iterator<SequenceMatch> seqItor = sequences.iterator();
				while(seqItor.hasNext()){
					SequenceMatch seqM = seqItor.next();
					//write peptide info
					writer.write("<PeptideItem>");
					writer.write(lineSep);
					// The sequence is written unescaped, unlike the protein description.
					writer.write("<Sequence>" + seqM.getPeptideMatch().getSequence() + "</Sequence>");
					Log.log(10, "seq = " + seqM.getPeptideMatch().getSequence());
					writer.write(lineSep);	
					writer.write("<Start>" + seqM.getStart() + "</Start>");
					writer.write(lineSep);	
					writer.write("<End>" + seqM.getEnd() + "</End>");
					writer.write(lineSep);
					// If no mass match qualifies below, qmID and score stay 0. That gives spectrum
					// reference 0, score 0, and a daughter lookup at index -1.
					int qmID=0;
					Spectrum daughterSpectrum=null;
					float score=0f;
					//for integrated proteomics
					if(m_isIA){
				     	qmID=seqM.getPeptideMatch().getQueryMassID();
				     	int pepID = seqM.getPeptideMatch().getId();
		    			Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
		    			Iterator<MassMatch> mmItor = massMatches.iterator();
		    			while(mmItor.hasNext()){
		    				MassMatch mm = mmItor.next();
		    				if(mm.getPeptideMatch().getId()==pepID){
				     			
								score = mm.getScore();
								break;
							}
		    			}
		    			
			     	}else{
			     		// for plgs
			     		int pepID = seqM.getPeptideMatch().getId();
		     			Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
			     		Iterator<MassMatch> mmItor = massMatches.iterator();
			     		while(mmItor.hasNext()){
							MassMatch mm = mmItor.next();
			     		
							// In other modes the first mass match for this peptide ID must also
							// have curate mode 2. Both the score and the query mass come from it,
							// and the query mass is turned into an ID by m_result.
							if(mm.getPeptideMatch().getId()==pepID && mm.getCurateMode()==2){
								score = mm.getScore();
								QueryMass qm = mm.getQueryMass();
								
								
								qmID=m_result.getQueryMassId(qm);
						
								break;
							}
						}
				      }	
					
				
					
					//write score
					writer.write("<Score>" + NumberUtils.roundNumber(score, 2) + "</Score>");
					writer.write(lineSep);
					writer.write("<SpectrumReference>" + qmID + "</SpectrumReference>");
					writer.write(lineSep);	
					// The spectrum reference is used as a 1-based index, while daughter spectra
					// are fetched from 0. So reference 5 fetches daughter spectrum 4.
					daughterSpectrum = m_spectra.getDaughterSpectrum(qmID - 1);
					
					
			//write match level		     
			writer.write("<additional>");
			writer.write(lineSep);	
			// For each curated mass match of this same peptide ID, the additional block gets its
			// precursor data and a Match element chosen by the peptide's IA type. A peptide with
			// several such mass matches gets repeated precursor elements.
			int pepMatchID = seqM.getPeptideMatch().getId();
			Collection<MassMatch> massMatches = seqM.getPeptideMatch().getMassMatches();
			Iterator<MassMatch> mmItor = massMatches.iterator();
			while(mmItor.hasNext()){
				
				MassMatch mm = mmItor.next();
			
				if(mm.getCurateMode()!=2)
					continue;
					
					//get pep match object
							PeptideMatch pm = mm.getPeptideMatch();
							//match level
							String type = pm.getIAType();
							// Peptides are compared by ID, not by reference, so a different
							// PeptideMatch object with the same ID also counts.
							int id = mm.getPeptideMatch().getId();
							//check if peptide id are equal ie. they are the same peptides									
							if(id==pepMatchID){
								QueryMass qm = mm.getQueryMass();
								float fMHp=0;
								int nCharge = qm.getCharge();

								//write query mass info
								if(m_isIA)
									fMHp =qm.getM()+1.007825f;
								else
									fMHp = NumberUtils.roundNumber(qm.getM()*qm.getCharge(),4);
								writer.write("<Precursor_mass>" + fMHp + "</Precursor_mass>");
								writer.write(lineSep);
								writer.write("<Precursor_charge>" + nCharge + "</Precursor_charge>");
								writer.write(lineSep);
								// Intensity and ppm error are written only in Electrospray-Shotgun
								// mode.
								if(m_isIA){
									writer.write("<Precursor_intensity>" + qm.getIntensity() + "</Precursor_intensity>");
									writer.write(lineSep);
									float ppmError = mm.getMassErrorPPM();
									writer.write("<Precursor_error_in_ppm>" + ppmError + "</Precursor_error_in_ppm>");
									writer.write(lineSep);
								}
								float fRT = qm.getRetentionTime();
								// A negative retention time is written as 0.
								if(fRT<0)
									fRT=0;
								writer.write("<Precursor_retention_time_in_minutes>" + fRT + "</Precursor_retention_time_in_minutes>");
								writer.write(lineSep);
								// Product-ion RMS errors are read from the sequence match, not the
								// mass match, so every mass match of one peptide item repeats the
								// same values.
								if(m_isIA){
								writer.write("<Product_ion_mass_RMS_error>" + seqM.getRMSMassError() + "</Product_ion_mass_RMS_error>");
								writer.write(lineSep);
								writer.write("<Product_ion_retention_time_RMS_error>" + seqM.getRMSRTError() + "</Product_ion_retention_time_RMS_error>");
								writer.write(lineSep);
								}
								writer.write("<Weighted_average_charge_state>" + qm.getAverageCharge() + "</Weighted_average_charge_state>");
								writer.write(lineSep);
								// type is compared with equals, so a null IA type throws. Types
								// other than those listed here add no Match element.
								if(type.equals("VAR_MOD")){
									// Indices 0 through length are visited, length+1 in all, and
									// each modifier found gets its own Match element. A type 0
									// modifier is reported at position 0 and a type 1 modifier at
									// length+1; any other type keeps index i. For a 7-residue
									// peptide, a type 1 modifier is reported at position 8.
									for(int i=0;i<pm.getLength()+1;i++){
									      AminoAcidModifierReagent mod = pm.getModifier(i);
										  if(mod!=null){
											  int nType= mod.getModificationType();
											  String modName = mod.getName();
											  int npos =  i;
											  if(nType==0)
												  npos=0;
											  else if(nType==1)
												  npos=pm.getLength()+1;
											  writer.write("<Match Type=\"match with variable modification\">");
											  writer.write(lineSep);
											  writer.write("<Modification type=\"variable\" position=\"" + npos + "\">" + modName + "</Modification>");
											  writer.write(lineSep);
											  writer.write("</Match>");
											  writer.write(lineSep);
										  }
									}
								}else if(type.equals("PEP_FRAG_1")){
								 
									  // bModified records whether any modifier was written. Only a
									  // PEP_FRAG_1 peptide with no modifier gets the pass one
									  // match element.
									  boolean bModified=false;
									  for(int i=0;i<pm.getLength()+1;i++){
									      AminoAcidModifierReagent mod = pm.getModifier(i);
										  if(mod!=null){
											  int nType= mod.getModificationType();
											  String modName = mod.getName();
											  int npos =  i;
											  if(nType==0)
												  npos=0;
											  else if(nType==1)
												  npos=pm.getLength()+1;
											  writer.write("<Match Type=\"match with fixed modification\">");
											  writer.write(lineSep);
											  writer.write("<Modification type=\"fixed\" position=\"" + npos + "\">" + modName + "</Modification>");
											  writer.write(lineSep);
											  writer.write("</Match>");
											  writer.write(lineSep);
											  bModified=true;
										  }
									  }
									  if(!bModified){
										  writer.write("<Match Type=\"pass one match\"></Match>");
										  writer.write(lineSep);
									  }
									
								}else if(type.equals("PEP_FRAG_2")){
									writer.write("<Match Type=\"pass two match\"></Match>");
									writer.write(lineSep);
								}else if(type.equals("IN_SOURCE")){
									writer.write("<Match Type=\"in source match\"></Match>");
									writer.write(lineSep);
								}else if(type.equals("MISSING_CLEAVAGE")){
									writer.write("<Match Type=\"match with missed cleavage\"></Match>");
									writer.write(lineSep);
								}else if(type.equals("NEUTRAL_LOSS-H20")||type.equals("NEUTRAL_LOSS-NH3")){
									writer.write("<Match Type=\"match with neutral loss\"></Match>");
									writer.write(lineSep);
									
								}
								
								
							
						}
					
					
				}

				// Whatever the indentation suggests, these lines run inside the sequence loop.
				// They close the additional block and the PeptideItem opened for the current
				// sequence match.
				writer.write("</additional>");
				writer.write(lineSep);	
				writer.write("</PeptideItem>");
				writer.write(lineSep);	
			}
			
        	//write protein level info
			writer.write("<additional>");
			writer.write(lineSep);
			if(m_isIA){
				writer.write("<Number_of_product_ions>" + protein.getNumberOfFragmentIonMatches() + "</Number_of_product_ions>");
				writer.write(lineSep);	
				writer.write("<Average_precursor_RMS_mass_error>" + protein.getPrecusorRMSMassError() + "</Average_precursor_RMS_mass_error>");
				writer.write(lineSep);	
				writer.write("<Average_product_ion_RMS_retention_time_error>" + protein.getFragmentRMSRTError() + "</Average_product_ion_RMS_retention_time_error>");
				writer.write(lineSep);	
				writer.write("<Average_product_ion_RMS_mass_error>" + protein.getFragmentRMSMassError() + "</Average_product_ion_RMS_mass_error>");
				writer.write(lineSep);	
				writer.write("<Number_of_unique_modified_peptides>" + protein.getNumberVarModPeptides() + "</Number_of_unique_modified_peptides>");
				writer.write(lineSep);
			}
			//write peptide counts
			if(m_isIA){
			writer.write("<Number_of_theoretical_peptides>" + protein.getNumberTheoreticalPeptides() + "</Number_of_theoretical_peptides>");
			writer.write(lineSep);	
			writer.write("<Number_of_unique_peptides>" + protein.getNumberPeptides() + "</Number_of_unique_peptides>");
			writer.write(lineSep);	
			}
			writer.write("</additional>");
			writer.write(lineSep);	
			writer.write("</GelFreeIdentification>");
			writer.write(lineSep);	
			}
		}

		// writeEnd closes the Experiment and ExperimentCollection elements that writeStart opened.
		writeEnd(writer);

		writer.flush();
		// The finally block closes the writer again. A second close of a BufferedWriter has no
		// effect.
		writer.close();

	
		   }catch(Exception ex){
			   ex.printStackTrace();
			   throw ex;
		   }finally{
			   if(writer!=null)
				   writer.close();
		   }
    }

    
	/**
	 * Returns the index of the peak nearest to fIonMass among the peaks within fTolerance. It
	 * returns Integer.MIN_VALUE when no peak is within it or the spectrum has no peaks. Ties keep
	 * the lower index, since only a strictly smaller difference replaces the best. Example: peaks
	 * 100.0, 100.3 and 101.0 with target 100.2 and tolerance 0.5 give differences 0.2, 0.1 and
	 * 0.8. The third is skipped, and index 1 is returned.
	 */
	private int findMatchingPeakIndex(float fIonMass, Spectrum spectrum, float fTolerance)
	{
		int nearestPeakIndex = Integer.MIN_VALUE;
		double nearestDeltaMass = Double.MAX_VALUE;

		int nPeaks = spectrum.getNumberOfPeaks();
		for(int i=0; i<nPeaks;i++)
		{
			float peakMass = spectrum.getPeakMass(i);
			float deltaMass=Math.abs(peakMass - fIonMass);
			if(deltaMass>fTolerance)
				continue;

			if(deltaMass<nearestDeltaMass)
			{
				nearestPeakIndex = i;
				nearestDeltaMass = deltaMass;
			}
		}

		return nearestPeakIndex;
	}
   
    
    /**
     * Writes the XML declaration, a creation-date comment, and the opening ExperimentCollection
     * and Experiment elements with title and description. As a side effect it sets m_isIA. The
     * instrument mode comes from the spectra's processing parameters, or from the sample
     * tracking's parameter template when those are null. m_isIA is true only for an exact,
     * case-sensitive "Electrospray-Shotgun", and a null mode throws at equals.
     */
    private void writeStart(Writer writer) throws Exception {
    	String lineSep = System.getProperty("line.separator");
        Date date=new Date();
		 // The pattern uses the default locale and time zone, with a numeric zone offset.
		 SimpleDateFormat formatter = new SimpleDateFormat ("E, dd MMM yyyy HH:mm:ss Z");
		    String strDate = formatter.format (date);
		    ProteinProbePreferences preferences = ProteinProbePreferences.getInstance();
		    preferences.getVersion();
		    SampleTracking st = m_project.getSampleTracking(m_sampleTrackingID);
		    ProcessingParameters pparams=m_spectra.getProcessingParameters();
		    String instrument=null;
		    if(pparams==null){
		    	ProcessingParametersTemplate ppt = st.getProcessingParametersTemplate();
		    	instrument = ppt.getInstrumentMode(); 		
		    }else{
		    	instrument = pparams.getInstrumentMode();
		    }
		    m_isIA = (instrument.equals("Electrospray-Shotgun"));
		    Sample sample = st.getSample();
		    sample.getName();
		   
		    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		    writer.write(lineSep);
		    writer.write("<!-- Creation date: " + strDate + "-->");
		    writer.write(lineSep);
		    writer.write("<ExperimentCollection version=\"2.1\">");
		    writer.write(lineSep);
		    writer.write("<Experiment>");
		    writer.write(lineSep);
		    // The project name and raw data path are escaped. The sample description always
		    // carries an empty comment attribute.
		    writer.write( "<Title>" + escapeText(m_project.getName()) + "</Title>");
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

   
    /**
     * Replaces the characters that XML text may not hold as they are: "A & <B>" gives
     * "A &amp; &lt;B&gt;". Null gives "null", as appending it would.
     */
    private static String escapeText(String text) {
        // & is replaced first so that the ampersands of the entities added after it are not
        // escaped again. Quotes are left unchanged.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Closes the two elements writeStart left open, innermost first.
     */
    private void writeEnd(Writer writer)throws IOException {
    	String lineSep = System.getProperty("line.separator");
        writer.write("</Experiment>");
        writer.write(lineSep);
        writer.write("</ExperimentCollection>");
        writer.write(lineSep);

    }



	/**
	 * Returns the first peak whose mass and intensity both equal the fragment ion's values after
	 * narrowing them to float, or Integer.MIN_VALUE when none does. Equality is exact, so values
	 * that differ in any bit don't match.
	 */
	private int getPeakIndex(FragmentIon fragIon, Spectrum daughterSpectrum)
	{
		float mass = (float)fragIon.getMass();
		float intensity = (float)fragIon.getIntensity();
		int fragIonIndex=Integer.MIN_VALUE;
		int nPeaks = daughterSpectrum.getNumberOfPeaks();
		for(int i=0; i<nPeaks;i++)
		{
			if(mass==daughterSpectrum.getPeakMass(i))
			{
				if(intensity==daughterSpectrum.getPeakIntensity(i))
				{
					fragIonIndex=i;
					break;
				}
			}
		}

		return fragIonIndex;
	}
    
	
	/**
	 * Returns the first ion whose mass and intensity, narrowed to float, equal the given values
	 * exactly. It returns null when none does or the collection is empty; a null collection throws
	 * at iterator().
	 */
	private FragmentIon getPeakFragmentIon(Collection<FragmentIon> ions, float fMass, float fIntensity)
	{
		FragmentIon fi=null;
		Iterator<FragmentIon> fragItor = ions.iterator();
		while(fragItor.hasNext()){
			fi=fragItor.next();
			float mass=(float)fi.getMass();
			float intensity = (float)fi.getIntensity();
			if(mass==fMass && intensity==fIntensity)
				return fi;
		}
		
		return null;
	}
	
	
	
	/**
	 * Appends the spectrum list and a closing mzData tag, but no opening one, so the opening tag
	 * must already be in the writer for the output to be well formed. A loading or write failure
	 * is logged with its message only, and the method returns normally, possibly after partial
	 * output.
	 */
	private void toMzData(Spectra spectra, Writer writer) {
        try {
            writer.append(getSpectrumList(spectra));
            writer.append(Tag.LINE_RETURN);
            writer.append("</mzData>");
        } catch (SpectraLoadingException e) {
            Log.log(30, e.getMessage());
        } catch (IOException e) {
            Log.log(30, e.getMessage());
        }
    }

    /**
     * Builds the spectrumList element. It holds survey spectrum 0 from the precursor peaks and,
     * for MS_MSMS, MSMS or Electrospray-Shotgun spectra (case-insensitive), one daughter spectrum
     * per precursor peak with id i+1. The count attribute is set before any daughter is checked.
     * It is nPeaks+1 for those types and 1 otherwise, whether or not empty daughters are left out
     * below.
     */
    private static String getSpectrumList(Spectra spectra)
            throws SpectraLoadingException {
        // Gets the precursor spectrum (we need to know how many peaks there are)
        Spectrum precursor = spectra.getPrecursorSpectrum();

        int nPeaks = precursor.getNumberOfPeaks();
        double[] precursorMasses = new double[nPeaks];
        int[] precursorCharges = new int[nPeaks];
        double[] precursorIntensities = new double[nPeaks];

        for (int i = 0; i < nPeaks; i++) {
            precursorMasses[i] = precursor.getPeakMass(i);
            // The cast truncates any fractional charge to an int.
            precursorCharges[i] = (int) precursor.getPeakCharge(i);
            precursorIntensities[i] = precursor.getPeakIntensity(i);
        }

        int nCount = 1;
        String strSpectrumType = spectra.getType();
        if (strSpectrumType.equalsIgnoreCase("MS_MSMS")
                || strSpectrumType.equalsIgnoreCase("MSMS")
                || strSpectrumType.equalsIgnoreCase("Electrospray-Shotgun")) {
            nCount = nPeaks + 1;
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append("\t");
        buffer.append("<spectrumList count=\"");
        buffer.append(nCount);
        buffer.append("\">");
        buffer.append(Tag.LINE_RETURN);

        // Write the survey spectrum
        buffer.append(getSurveySpectrum(spectra, precursorMasses,
                precursorIntensities));

        if (strSpectrumType.equalsIgnoreCase("MS_MSMS")
                || strSpectrumType.equalsIgnoreCase("MSMS")
                || strSpectrumType.equalsIgnoreCase("Electrospray-Shotgun")) {
            // Now the daughter spectra...
            for (int i = 0; i < nPeaks; i++) {
                Spectrum daughter = spectra.getDaughterSpectrum(i);

                // A null daughter keeps these empty arrays, so the length check below handles it
                // the same as a daughter with no peaks.
                double[] daughterMasses = new double[0];
                double[] daughterIntensities = new double[0];

                if (daughter != null) {
                    int daughterPeaks = daughter.getNumberOfPeaks();
                    daughterMasses = new double[daughterPeaks];
                    daughterIntensities = new double[daughterPeaks];

                    for (int j = 0; j < daughterPeaks; j++) {
                        daughterMasses[j] = daughter.getPeakMass(j);
                        daughterIntensities[j] = daughter.getPeakIntensity(j);
                    }
                }

                // Only daughters with at least one peak produce a spectrum element. The ids still
                // follow the precursor index, so leaving one out leaves a gap in the ids.
                if (daughterMasses.length > 0) {
                    // Non-empty spectrum
                    buffer.append(getDaughterSpectrum(NumberUtils
                            .roundNumber(precursorMasses[i]),
                            precursorCharges[i], precursorIntensities[i],
                            daughterMasses, daughterIntensities, i + 1));
                }
            }
        }

        buffer.append("\t");
        buffer.append("</spectrumList>");
        buffer.append(Tag.LINE_RETURN);

        return buffer.toString();
    }

    /**
     * Builds the instrument element. With no processing parameters the source is empty. Otherwise
     * the ionization type is MALDI for the four Maldi modes (case-insensitive) and ESI for any
     * other mode, always with positive ion mode. MS spectra get one TOF analyzer; every other type
     * gets a Quadrupole and then a TOF, and the count attribute matches.
     */
    private static String getInstrument(Spectra spectra)
            throws SpectraLoadingException {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\t\t");
        buffer.append("<instrument>");
        buffer.append(Tag.LINE_RETURN);

        buffer.append("\t\t\t");
        buffer.append("<instrumentName/>");
        buffer.append(Tag.LINE_RETURN);

        ProcessingParameters params = spectra.getProcessingParameters();
        if (params == null) {
            buffer.append("\t\t\t");
            buffer.append("<source/>");
            buffer.append(Tag.LINE_RETURN);
        } else {
            buffer.append("\t\t\t");
            buffer.append("<source>");
            buffer.append(Tag.LINE_RETURN);

            String strInstrumentMode = params.getInstrumentMode();
            String strIonisationType = "ESI";
            if (strInstrumentMode.equalsIgnoreCase("Maldi-MS")
                    || strInstrumentMode.equalsIgnoreCase("Maldi-QTOF-MS")
                    || strInstrumentMode.equalsIgnoreCase("Maldi-QTOF-MSMS")
                    || strInstrumentMode.equalsIgnoreCase("Maldi-PSD")) {
                strIonisationType = "MALDI";
            }

            buffer.append("\t\t\t\t");
            buffer.append(getCVParam("PSI:1000008", "IonizationType",
                    strIonisationType));
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t");
            buffer.append(getCVParam("PSI:1000009", "IonizationMode",
                    "PositiveIonMode"));
            buffer.append(Tag.LINE_RETURN);

            buffer.append("\t\t\t");
            buffer.append("</source>");
            buffer.append(Tag.LINE_RETURN);
        }
        int nAnalysers = 2;
        String strSpectraType = spectra.getType();
        if (strSpectraType.equalsIgnoreCase("MS"))
            nAnalysers = 1;

        buffer.append("\t\t\t");
        buffer.append("<analyzerList count=\"");
        buffer.append(nAnalysers);
        buffer.append("\">");
        buffer.append(Tag.LINE_RETURN);

        if (nAnalysers == 1) {
            buffer.append("\t\t\t\t");
            buffer.append("<analyzer>");
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t\t");
            buffer.append(getCVParam("PSI:1000010", "AnalyzerType", "TOF"));
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t");
            buffer.append("</analyzer>");
            buffer.append(Tag.LINE_RETURN);

        } else {
            buffer.append("\t\t\t\t");
            buffer.append("<analyzer>");
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t\t");
            buffer.append(getCVParam("PSI:1000010", "AnalyzerType",
                    "Quadrupole"));
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t");
            buffer.append("</analyzer>");
            buffer.append(Tag.LINE_RETURN);

            buffer.append("\t\t\t\t");
            buffer.append("<analyzer>");
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t\t");
            buffer.append(getCVParam("PSI:1000010", "AnalyzerType", "TOF"));
            buffer.append(Tag.LINE_RETURN);
            buffer.append("\t\t\t\t");
            buffer.append("</analyzer>");
            buffer.append(Tag.LINE_RETURN);
        }

        buffer.append("\t\t\t");
        buffer.append("</analyzerList>");
        buffer.append(Tag.LINE_RETURN);

        buffer.append("\t\t\t");
        buffer.append("<detector/>");
        buffer.append(Tag.LINE_RETURN);

        buffer.append("\t\t");
        buffer.append("</instrument>");
        buffer.append(Tag.LINE_RETURN);

        return buffer.toString();
    }

    /**
     * Builds the dataProcessing element with a fixed software name and the version from the
     * preferences. A failure there is logged, and building continues. A processingMethod holding
     * the daughter parameters is added only for MSMS or MS_MSMS spectra that have processing
     * parameters.
     */
    private static String getDataProcessing(Spectra spectra)
            throws SpectraLoadingException {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\t\t");
        buffer.append("<dataProcessing>");
        buffer.append(Tag.LINE_RETURN);

        buffer.append("\t\t\t");
        buffer.append("<software>");
        buffer.append(Tag.LINE_RETURN);
        buffer.append("\t\t\t\t");
        buffer.append("<name>ProteinLynx Global SERVER</name>");
        buffer.append(Tag.LINE_RETURN);
        try {
            buffer.append("\t\t\t\t");
            buffer.append("<version>");
            buffer.append(ProteinProbePreferences.getInstance().getVersion());
            buffer.append("</version>");
            buffer.append(Tag.LINE_RETURN);
        } catch (Exception e) {
            Log.log(20, "Could not instantiate preferences", e);
        }
        buffer.append("\t\t\t");
        buffer.append("</software>");
        buffer.append(Tag.LINE_RETURN);

        String strSpectraType = spectra.getType();
        ProcessingParameters params = spectra.getProcessingParameters();
        if ((strSpectraType.equalsIgnoreCase("MSMS") || strSpectraType
                .equalsIgnoreCase("MS_MSMS"))
                && params != null) {
            buffer.append("\t\t\t");
            buffer.append("<processingMethod>");
            buffer.append(Tag.LINE_RETURN);
            buffer.append(params.getDaughterMzDataXML("\t\t\t\t"));
            buffer.append("\t\t\t");
            buffer.append("</processingMethod>");
            buffer.append(Tag.LINE_RETURN);
        }
        buffer.append("\t\t");
        buffer.append("</dataProcessing>");
        buffer.append(Tag.LINE_RETURN);

        return buffer.toString();
    }

    /**
     * Arguments are inserted as they are, with no escaping. Example: ("PSI:1000041",
     * "ChargeState", "2") gives <cvParam cvLabel="psi" accession="PSI:1000041" name="ChargeState"
     * value="2" />.
     */
    public static String getCVParam(String strAccession, String strName,
            String strValue) {
        StringBuffer buf = new StringBuffer();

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
     * Same form as getCVParam, with only name and value attributes, also unescaped.
     */
    public static String getUserParam(String strName, String strValue) {
        StringBuffer buf = new StringBuffer();

        buf.append("<userParam name=\"");
        buf.append(strName);
        buf.append("\" value=\"");
        buf.append(strValue);
        buf.append("\" />");

        return buf.toString();
    }

    /**
     * Builds spectrum 0 at MS level 1 from the precursor arrays. If processing parameters load,
     * they fill the acquisition element; a loading failure is logged and treated like null, which
     * gives an empty acquisition. Masses go through this class's convert, which passes each value
     * through NumberUtils.roundNumber, while intensities go through NumberUtils.convert.
     */
    private static String getSurveySpectrum(Spectra spectra, double[] masses,
            double[] intensities) {
        StringBuffer buf = new StringBuffer();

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
        buf
                .append("<acqSpecification spectrumType=\"continuous\" methodOfCombination=\"sum\" count=\"1\">");
        buf.append(Tag.LINE_RETURN);

        ProcessingParameters params = null;
        try {
            params = spectra.getProcessingParameters();
        } catch (SpectraLoadingException e) {
            Log.log(20, "Could not load processing parameters", e);
        }

        if (params == null) {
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
        // The length attribute counts values, not bytes. Three masses give length 3 and 24 encoded
        // bytes.
        buf.append(Base64.encodeBytes(convert(masses)));
        buf.append(Tag.LINE_RETURN);
        buf.append("\t\t\t\t");
        buf.append("</data>" + Tag.LINE_RETURN);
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
     * Builds one MS level 2 spectrum whose id and acquisition number are both id. It has a single
     * precursor that points at survey spectrum 0 and carries mz, charge z and intensity i as
     * cvParams. The arrays are encoded the same way as in getSurveySpectrum.
     */
    private static String getDaughterSpectrum(double mz, int z, double i,
            double[] masses, double[] intensities, int id) {
        StringBuffer buf = new StringBuffer();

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
        buf
                .append("<acqSpecification spectrumType=\"continuous\" methodOfCombination=\"sum\" count=\"1\">");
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
        buf.append("<precursor msLevel=\"1\" spectrumRef=\"0\">");
        buf.append(Tag.LINE_RETURN);
        buf.append("\t\t\t\t\t\t");
        buf.append("<ionSelection>");
        buf.append(Tag.LINE_RETURN);
        buf.append("\t\t\t\t\t\t\t");
        // String.valueOf(double) switches to scientific notation at or above 10^7 and below 10^-3,
        // so 12000000.0 is written as "1.2E7".
        buf.append(getCVParam("PSI:1000040", "MassToChargeRatio", String
                .valueOf(mz)));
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
        buf.append("<data precision=\"64\" length=\"");
        buf.append(masses.length + "\" endian=\"big\">");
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
     * Writes each value, after NumberUtils.roundNumber, as 8 bytes in ByteBuffer's default
     * big-endian order, which matches the endian="big" attribute written beside the arrays. The
     * result is the buffer's backing array, exactly values.length * 8 bytes long; an empty input
     * gives an empty array.
     */
    public static byte[] convert(double[] values) {
        final int DOUBLE_PRECISION = 8; // #bytes
        ByteBuffer buffer = ByteBuffer.allocate(values.length * DOUBLE_PRECISION);

        for (int i = 0; i < values.length; i++) {
            buffer.putDouble(NumberUtils.roundNumber(values[i]));
        }

        return buffer.array();
    }

}
