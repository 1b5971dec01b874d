package org.sysavex.init;

/**
 * 
 * Store some information for ibiccop starting
 *
 */
public class ConfigInfo {
	/**
	 * Holds only a file name with no directory part, so where the file ends up depends on the
	 * directory the caller pairs it with.
	 */
	public static final String PARTNERSHP_DB_NAME="SysavexDatabase.neodatis";

}
