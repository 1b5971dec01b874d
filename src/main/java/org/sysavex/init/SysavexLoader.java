package org.sysavex.init;

/**
 * Gives access to the Sysavex platform instance.
 */
public class SysavexLoader {

	/**
	 * Get the platform instance.
	 * @return the Sysavex instance
	 */
	public static Sysavex load() {
		return SysavexInit.getInstance();
	}

}
