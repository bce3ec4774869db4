package unnamed;

/**
 * <p>This class contains application specific information such as application's name, version, etc.</p>
 * 
 *
 */
public final class AppInfo {
	/**
	 * <p>This method returns name and version of the application.</p>
	 * @return String version : returns name and version of the application.
	 */
	public static String getVersion() {
		// ResultCanvas centres and draws this string as its title.
		return "AlbeRix 1.0";
	}
}
