/*
 * Routes the top-level parse events by tracking whether parsing is inside a QUERY element, and
 * only there hands PROJECT elements to a ProjectHandler and INSERT elements to a shared
 * NLDInserter. Each handover assigns the new handler to stackedDesc and replays the start event to
 * it, since that event has already been delivered here. The project taken from PROJECT is given to
 * the inserter at every INSERT, so a PROJECT must come before the INSERTs that need it.
 */
package uk.co.telredex.nldplugin;

import java.util.Properties;
import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.tracking.Project;
import uk.co.telredex.tracking.ProjectHandler;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class NLDPlugInHandler implements ElementHandler {
    private NLDInserter _inserter;
    private boolean _isQuery;
    
    private Project _project;
    
    private final Properties _properties;
    
    /**
     * Creates a new instance of NLDPlugInHandler
     */
    public NLDPlugInHandler(Properties props) {
        _properties = props;
    }
    
    public void processCharacters(char[] buffer, int offset, int len, XMLHandler.ElementDesc parentDesc, Stack elemStack) throws Exception {}
    
    public void processEndOfElement(String localName, XMLHandler.ElementDesc parentDesc, XMLHandler.ElementDesc stackedDesc, Stack elemStack) throws Exception {
        if("QUERY".equalsIgnoreCase(localName))
            _isQuery = false;
    }
    
    @Override
    public void processStartOfElement(String localName, Attributes atts, XMLHandler.ElementDesc parentDesc, XMLHandler.ElementDesc stackedDesc, Stack elemStack) throws Exception {
        if("QUERY".equalsIgnoreCase(localName)) {
            _isQuery = true;
        }
        else if("PROJECT".equalsIgnoreCase(localName) && _isQuery) {
            ProjectHandler projectHandler = new ProjectHandler(null);
            
            stackedDesc.handler = projectHandler;
            
            stackedDesc.handler.processStartOfElement(localName, atts, parentDesc, stackedDesc, elemStack);
            
            // The project object is taken right after its start element, before any of that
            // element's content has been parsed.
            _project = projectHandler.getProject();
        }
        else if("INSERT".equalsIgnoreCase(localName) && _isQuery) {
            
            // One inserter serves every INSERT in the document, so its fields persist between
            // them.
            if(_inserter == null)
                _inserter = new NLDInserter(_properties);
            
            _inserter.setProject(_project);
            stackedDesc.handler = _inserter;
            
            
            stackedDesc.handler.processStartOfElement(localName, atts, parentDesc, stackedDesc, elemStack);
            
        }
        
    }
    
}
