package org.sysavex.connect;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.sysavex.init.SysavexInit;

/**
 * The connect program's parts: RegisterVideoSource starts the platform and registers a video URL,
 * which both it and VideoResource resolve through naming.
 */
public class VideoResourceTest {

	@Test
	public void theRegisteredVideoSourceIsResolved() throws Exception {
		new File(System.getProperty("user.home")).mkdirs();
		SysavexInit.getInstance().terminate();
		RegisterVideoSource source = new RegisterVideoSource("test12345.345.34/http"); // as main does
		try {
			assertEquals("test12345.345.34/http", source.getVideoResource());
			assertEquals("test12345.345.34/http", new VideoResource().getVideoResource());
		} finally {
			source.Unregister();
		}
	}
}
