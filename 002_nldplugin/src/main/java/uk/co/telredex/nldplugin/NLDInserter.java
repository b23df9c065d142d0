/*
 * Collects the details of INSERT elements handed over by NLDPlugInHandler and acts when each
 * INSERT ends. Start events set flags and fields from the attributes of REFERENCE, REF_ATTRIBUTE,
 * URL and PROTEINLYNX_QUERY elements. The end of an INSERT then either builds a SpectraImp from
 * the last URL path or passes the gathered values to NLDXMLWriter. Only the two flags are ever
 * cleared, so every other field carries over from one INSERT element to the next.
 */
package uk.co.telredex.nldplugin;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.MassSpectrometry.Spectra;
import uk.co.telredex.MassSpectrometry.SpectraImp;
import uk.co.telredex.tracking.Project;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class NLDInserter implements ElementHandler {
    
    /**
     * Path from the most recent URL element; whichever INSERT ends next uses it, whether to load
     * spectra or to write the workflow output.
     */
    private File _file;
    
    private boolean _isWorkflowReference;
    private boolean _isSpectrumReference;
    
    private Spectra _spectra;
    private String _queryID;
    private String _sampleTrackingID;
    private Project _project;
    
    private final Properties _properties;
    
    public NLDInserter(Properties props) {
        _properties = props;
    }
    
    @Override
    public void processStartOfElement(String localName, Attributes atts, XMLHandler.ElementDesc parentDesc, XMLHandler.ElementDesc stackedDesc, Stack elemStack) throws Exception {
        
        // Only the NAME attribute picks the reference type; any other value leaves both flags
        // unchanged.
        if("REFERENCE".equalsIgnoreCase(localName)) {
            String strReferenceType = atts.getValue("NAME");
            if("WORKFLOW".equalsIgnoreCase(strReferenceType)) {
                _isWorkflowReference = true;
            }
            if("MASS_SPECTRUM".equalsIgnoreCase(strReferenceType)) {
                _isSpectrumReference = true;
            }
        }
        else if("REF_ATTRIBUTE".equalsIgnoreCase(localName)) {
            String attName = atts.getValue("NAME");
            String attValue = atts.getValue("VALUE");
            
            if(attName.equalsIgnoreCase("SAMPLE_TRACKING_ID")) {
                _sampleTrackingID = attValue;
            }
        }
        else if("URL".equalsIgnoreCase(localName)) {
            _file = new File(atts.getValue("PATH"));
        }
        else if("PROTEINLYNX_QUERY".equalsIgnoreCase(localName)) {
            _queryID = atts.getValue("ID");
        }
    }
    
    public void processCharacters(char[] buffer, int offset, int len, XMLHandler.ElementDesc parentDesc, Stack elemStack) throws Exception {}
    
    public void processEndOfElement(String localName, XMLHandler.ElementDesc parentDesc, XMLHandler.ElementDesc stackedDesc, Stack elemStack) throws Exception {
        // A spectrum INSERT must end before the workflow INSERT, or the writer gets a null or
        // earlier _spectra; if one INSERT carries both references, the writer runs first with the
        // old spectra.
        if("INSERT".equalsIgnoreCase(localName) && _isWorkflowReference) {
            _isWorkflowReference = false;
            NLDXMLWriter writer = new NLDXMLWriter(_file, _properties,  _spectra, _queryID, _project, _sampleTrackingID);
            try {
                writer.writeNLDXML();
                
            }
            catch(IOException ex) {
                // I/O errors are printed and passed on; the flag above is already cleared.
                ex.printStackTrace();
                throw ex;
            }
        }
        if("INSERT".equalsIgnoreCase(localName) && _isSpectrumReference) {
            _spectra = new SpectraImp(_file);
            _isSpectrumReference = false;
        }
    }
    
    
    public void setProject(Project p) {
        _project = p;
    }
    
}
