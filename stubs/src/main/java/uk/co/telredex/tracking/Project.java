// Stand-in for the host program's Project: a named project and its sample trackings by id.
package uk.co.telredex.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public class Project {
	String name;
	final Map<String, SampleTracking> sampleTrackings = new LinkedHashMap<String, SampleTracking>();

	public String getName() {
		return name;
	}

	public SampleTracking getSampleTracking(String id) {
		return sampleTrackings.get(id);
	}
}
