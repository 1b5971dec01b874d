package org.sysavex.security.wrappers.util;

/**
 * The non-final statics below are process-wide settings; assigning one changes what every later
 * reader sees.
 */
public final class KeyStoreWrapperConstants {

	/**
	 * Keystore path constants per platform.
	 */
	public final static String KEYSTORE_PATH_ME = "";
	public final static String KEYSTORE_PATH_SE = "";
	public final static String KEYSTORE_PATH_SE_MAC = "/Volumes/Data";
	public final static String KEYSTORE_PATH_ANDROID = "/Ambientic/keystore";

	/**
	 * Constants for keystore itself.
	 */
	public final static String KEYSTORETYPE_SE = "JCEKS";
	/**
	 * BKS is used on Android and JCEKS on SE; KEYSTORETYPE below defaults to the SE value.
	 */
	public final static String KEYSTORETYPE_ANDROID = "BKS";

	/**
	 * Constructor made private, so that this class cannot be instantiated
	 */
	private KeyStoreWrapperConstants() {
    }

	// For SE & Android
	public static String KEYSTORETYPE = KEYSTORETYPE_SE;

	// For SE.
	public static String PATH_PREFIX = KEYSTORE_PATH_SE;

	public static String KEYSTORE_PATH = KEYSTORE_PATH_SE;

	// For SE & Android.
	public static String KEYSTOREPASSWORD = "";

	public static String KEYSTORENAME = "default_keystore.ks";

	public static String PWDSTORENAME = "pwdstore.xml";

	public static String IBICOOPROOTCERTIFICATE = "default_root";
}
