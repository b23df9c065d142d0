// Stand-in for the host program's PlugInImp interface, the type the host loads a plug-in as.
package uk.co.telredex.plugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public interface PlugInImp {
	void setProperties(Properties properties);

	int process(InputStream in, OutputStream out, OutputStream err) throws Exception;
}
