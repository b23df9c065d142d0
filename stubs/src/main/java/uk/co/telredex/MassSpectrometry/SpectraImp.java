// Stand-in for the host program's SpectraImp: reads a SPECTRA file, its PROCESSING_PARAMETERS,
// PRECURSOR and DAUGHTER spectra, on first use.
package uk.co.telredex.MassSpectrometry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import uk.co.telredex.processor.ProcessingParameters;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class SpectraImp implements Spectra {
	private final File _file;
	private boolean _loaded;
	private String _type;
	private ProcessingParameters _processingParameters;
	private Spectrum _precursor;
	private final Map<Integer, Spectrum> _daughters = new HashMap<Integer, Spectrum>();

	public SpectraImp(File file) {
		_file = file;
	}

	public ProcessingParameters getProcessingParameters() throws SpectraLoadingException {
		load();
		return _processingParameters;
	}

	public String getType() throws SpectraLoadingException {
		load();
		return _type;
	}

	public Spectrum getPrecursorSpectrum() throws SpectraLoadingException {
		load();
		return _precursor;
	}

	public Spectrum getDaughterSpectrum(int index) throws SpectraLoadingException {
		load();
		return _daughters.get(index);
	}

	private void load() throws SpectraLoadingException {
		if (_loaded)
			return;
		try (BufferedReader reader = new BufferedReader(new FileReader(_file))) {
			new XMLHandler().handle(reader, new SpectraReader());
		} catch (Exception e) {
			throw new SpectraLoadingException("Could not load spectra from " + _file, e);
		}
		_loaded = true;
	}

	private class SpectraReader implements ElementHandler {
		private Spectrum _spectrum;

		public void processStartOfElement(String name, Attributes attrs, XMLHandler.ElementDesc parent,
				XMLHandler.ElementDesc desc, Stack stack) throws Exception {
			if (parent == null && !name.equalsIgnoreCase("SPECTRA"))
				throw new SAXException(_file + " is not a SPECTRA document");
			if (name.equalsIgnoreCase("SPECTRA")) {
				_type = attrs.getValue("TYPE");
			} else if (name.equalsIgnoreCase("PROCESSING_PARAMETERS")) {
				Map<String, String> parameters = new LinkedHashMap<String, String>();
				for (int i = 0; i < attrs.getLength(); i++)
					parameters.put(attrs.getQName(i), attrs.getValue(i));
				_processingParameters = new ProcessingParameters(parameters);
			} else if (name.equalsIgnoreCase("PRECURSOR")) {
				_precursor = _spectrum = new Spectrum();
			} else if (name.equalsIgnoreCase("DAUGHTER")) {
				_spectrum = new Spectrum();
				_daughters.put(Integer.valueOf(attrs.getValue("INDEX")), _spectrum);
			} else if (name.equalsIgnoreCase("PEAK")) {
				String charge = attrs.getValue("CHARGE");
				_spectrum.peaks.add(new float[] { Float.parseFloat(attrs.getValue("MASS")),
						Float.parseFloat(attrs.getValue("INTENSITY")),
						charge == null ? 0 : Float.parseFloat(charge) });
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
