/*
 * Plugin entry point that parses the input stream as XML and gives its elements to an
 * NLDPlugInHandler.
 */
package uk.co.telredex.nldplugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import uk.co.telredex.plugin.PlugInImp;
import uk.co.telredex.utils.XMLHandler;

public class NLDPlugIn implements PlugInImp {
	private NLDPlugInHandler _handler;
	private Properties _properties;

	public NLDPlugIn() {
	}

	public void setProperties(Properties properties) {
		_properties = properties;
	}

	public int process(InputStream inputStream, OutputStream outputStream,
			OutputStream errorStream) throws Exception {
		// The document is read as UTF-8, whatever the platform's default charset.
		Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);

		// The handler is created on the first call and reused, so its state carries across calls
		// and it keeps the properties held at that first call.
		if (_handler == null)
			_handler = new NLDPlugInHandler(_properties);

		XMLHandler xmlHandler = new XMLHandler();
		xmlHandler.handle(reader, _handler);
		// Zero is returned whenever parsing finishes; parser and writer exceptions propagate
		// instead.
		return 0;
	}
}
