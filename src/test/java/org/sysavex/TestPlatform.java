package org.sysavex;

import java.io.File;

import org.sysavex.init.SysavexInit;

/**
 * Starts the platform for tests from the shipped res/ files, with user.home pointed by the build
 * at a folder under target/.
 */
public final class TestPlatform {

	public static final String LOGIN = "alice";
	public static final String PASSWORD = "secret";
	public static final String DEVICE = "device-a";

	private TestPlatform() {
	}

	/**
	 * @return a started platform
	 */
	public static SysavexInit start() {
		new File(System.getProperty("user.home")).mkdirs();
		SysavexInit platform = SysavexInit.getInstance();
		if (!platform.isStarted() && !platform.start(new Object[] { LOGIN, PASSWORD, DEVICE })) {
			throw new IllegalStateException("the platform did not start");
		}
		return platform;
	}
}
