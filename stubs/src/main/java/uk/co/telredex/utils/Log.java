// Stand-in for the host program's Log: writes each message, with its level, to standard error.
package uk.co.telredex.utils;

public class Log {
	public static void log(int level, String message) {
		System.err.println("[" + level + "] " + message);
	}

	public static void log(int level, Throwable throwable) {
		log(level, String.valueOf(throwable), throwable);
	}

	public static void log(int level, String message, Throwable throwable) {
		log(level, message);
		throwable.printStackTrace();
	}
}
