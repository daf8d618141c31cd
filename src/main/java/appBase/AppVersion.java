/*
 * Holds the application's name and version and formats them for display: a one-line header, the
 * version with a "v" prefix, and the name with spaces replaced for use in file names.
 */
package appBase;

import java.util.List;

/**
 * name and version information about the app.
 */
public class AppVersion {

	private final static String appVersion = "1.17.debug1";
	
	private final static String appName = "Acmeworks Power Studio";
	
	public static String getAppVersion() {
		return getAppversion();
	}
	
	public static String getQualifiedAppVersion() {
		return new String("v" + getAppVersion());
	}
	
	public static void getAppHeaderInfo(List<String> lines) {
		// The header line goes first and an empty line follows, because the About dialog uses the
		// first entry as its title and drops empty lines.
		lines.add(getAppname() + " " + getQualifiedAppVersion() + " (C)Acmeworks " + "" + "Company "  + " 2019");
		lines.add("");
	}
	
	public static String getAppname() {
		return appName;
	}
	
	public static String getAppnameAsFileName(String replaceSpaceWith) {
		return appName.replace(" ", replaceSpaceWith);
	}
	
	private static String getAppversion() {
		return appVersion;
	}
}
