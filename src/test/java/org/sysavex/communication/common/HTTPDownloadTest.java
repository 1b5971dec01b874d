package org.sysavex.communication.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.filemanager.FileManager;

/**
 * File download into the platform's UserContent or AppData from the stand-in server's files folder.
 */
public class HTTPDownloadTest {

	@Test
	public void downloadsAFileIntoUserContentOrAppData() throws Exception {
		FileManager files = TestPlatform.start().getFileManager();
		String base = StandIn.url("/files/");
		new File(StandIn.FILES, "docs").mkdirs();
		Files.write(new File(StandIn.FILES, "docs/report 1.txt").toPath(), "quarterly figures".getBytes("UTF-8"));

		// 17 is the byte length of "quarterly figures" in UTF-8; the URL contains the literal
		// space of the file name.
		HTTPDownload download = new HTTPDownload(null, files, base + "docs/report 1.txt", 17, "report-1.txt", true, false);
		assertTrue(download.waitCompleted());
		assertEquals("quarterly figures", new String(files.readUserContent("report-1.txt"), "UTF-8"));
		HTTPDownload toAppData = new HTTPDownload(null, files, base + "docs/report 1.txt", 17, "report-2.txt", false, false);
		assertTrue(toAppData.waitCompleted());
		assertEquals("quarterly figures", new String(files.readAppData("report-2.txt"), "UTF-8"));
		assertFalse(files.existsUserContent("report-2.txt"));

		HTTPDownload missing = new HTTPDownload(null, files, base + "docs/none.txt", 1, "none.txt", true, false);
		assertFalse(missing.waitCompleted());
		assertFalse("the partial file is deleted", files.existsUserContent("none.txt"));
	}
}
