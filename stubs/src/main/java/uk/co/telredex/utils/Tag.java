// Stand-in for the host program's Tag: the line return its XML builders use.
package uk.co.telredex.utils;

public class Tag {
	public static final String LINE_RETURN = "\n";
}
