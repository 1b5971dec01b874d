/*
 * Loads a properties file written to a temporary folder: surrounding spaces around "=" are
 * dropped, a key with an empty value exists, a missing key gives null, and a missing file makes
 * loadProperties return false instead of throwing.
 */
package org.sysavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IbiPropertiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readerLoadsAPropertiesFile() throws Exception {
		File file = folder.newFile("test.properties");
		Files.write(file.toPath(), "# settings\nproxyURL = http://127.0.0.1:18080/proxy\nempty=\n".getBytes("ISO-8859-1"));
		IbiPropertiesInterface reader = IbiProperties.getReader();
		assertEquals(true, reader.loadProperties(file.getPath()));
		assertEquals("http://127.0.0.1:18080/proxy", reader.getProperty("proxyURL"));
		assertEquals(true, reader.existProperty("empty"));
		assertEquals(false, reader.existProperty("missing"));
		assertNull(reader.getProperty("missing"));
		// A fresh reader asked to load a path that does not exist returns false rather than
		// throwing.
		assertEquals(false, IbiProperties.getReader().loadProperties(new File(folder.getRoot(), "absent").getPath()));
	}
}
