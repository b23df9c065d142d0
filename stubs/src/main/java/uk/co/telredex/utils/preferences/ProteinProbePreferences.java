// Stand-in for the host program's ProteinProbePreferences: a plain stand-in that gives the stand-in's
// own version.
package uk.co.telredex.utils.preferences;

public class ProteinProbePreferences {
	private static final ProteinProbePreferences INSTANCE = new ProteinProbePreferences();

	public static ProteinProbePreferences getInstance() {
		return INSTANCE;
	}

	public String getVersion() {
		return "1.0-stand-in";
	}
}
