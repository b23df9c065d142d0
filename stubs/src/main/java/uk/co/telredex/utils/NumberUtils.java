// Stand-in for the host program's NumberUtils: rounding, and doubles packed as big-endian bytes.
package uk.co.telredex.utils;

import java.nio.ByteBuffer;

public class NumberUtils {
	public static double roundNumber(double value) {
		return Math.round(value * 10000) / 10000.0;
	}

	public static float roundNumber(float value, int places) {
		double scale = Math.pow(10, places);
		return (float) (Math.round(value * scale) / scale);
	}

	public static byte[] convert(double[] values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 8);
		for (double value : values)
			buffer.putDouble(value);
		return buffer.array();
	}
}
