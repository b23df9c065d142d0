// Stand-in for the host program's part: loads the plug-in class named by the first argument, hands it
// the other key=value arguments as Properties and passes standard input to its process method.
package uk.co.telredex.plugin;

import java.util.Properties;

public class PlugInRunner {
	public static void main(String[] args) throws Exception {
		PlugInImp plugIn = (PlugInImp) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Properties properties = new Properties();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}
		plugIn.setProperties(properties);
		System.exit(plugIn.process(System.in, System.out, System.err));
	}
}
