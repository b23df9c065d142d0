// Stand-in for the host program's Sample.
package uk.co.telredex.tracking;

public class Sample {
	String name;

	public String getName() {
		return name;
	}
}
