/**
 * Class to keep track of GaldeRex version
 *
 */
public class Version {
	/**
	 * Single place the release string is kept; getVersion returns this field as is.
	 */
	public static String version = "1.8.0";
	/**
	 * Return the version, as a string
	 */
	public static String getVersion()    { return version;}
}
