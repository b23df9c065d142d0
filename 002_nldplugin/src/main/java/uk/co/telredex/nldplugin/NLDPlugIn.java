/*
 * Reads the input stream as UTF-8 XML and feeds it through XMLHandler to an NLDPlugInHandler,
 * returning 0 once parsing completes; parse and I/O errors propagate to the caller.
 */
package uk.co.telredex.nldplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.xml.sax.SAXException;

import uk.co.telredex.plugin.PlugInImp;
import uk.co.telredex.utils.XMLHandler;

public class NLDPlugIn implements PlugInImp {
    private NLDPlugInHandler _handler;
    
    private Properties _properties;
    
    public NLDPlugIn() {
    }
    
    public int process(InputStream in, OutputStream out, OutputStream err) throws IOException, SAXException {
        
        Reader reader = null;
        
        try {
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            
            // The handler is built once with the properties current at the first call and reused
            // afterwards, so a later setProperties call does not reach it.
            if(_handler == null)
                _handler = new NLDPlugInHandler(_properties);
            
            XMLHandler xmlHandler = new XMLHandler();
            
            xmlHandler.handle(reader, _handler);
        }
        
        finally {
            if(reader!=null)
                reader.close();
        }
        
        return 0;
    }
    
    public void setProperties(Properties props) {
        _properties = props;
    }
    
}
