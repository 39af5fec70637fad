package ca.syberia.util;

/**
 * Facts about the platform the program runs on.
 */
public final class PlatformHelper {

	/**
	 * Prevent construction of this helper class.
	 */
	private PlatformHelper() {
	}

	/**
	 * @return true when the os.name system property starts with "Windows".
	 */
	public static boolean isWindows() {
		return System.getProperty( "os.name" ).startsWith( "Windows" );
	}
}
