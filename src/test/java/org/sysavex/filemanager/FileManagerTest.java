/*
 * Exercises the FileManager of a running platform on two storage areas. User content is kept under
 * Sysavex/UserContent in the home directory, and app data under Sysavex/AppData relative to the
 * working directory. The tests cover byte-level writes and reads, copy, rename, sizes and names,
 * wildcard and date listings, refusal of paths that climb out of an area, and the IbiOutputStream
 * and IbiInputStream wrappers. Each test starts from fileManager(), which clears directories left
 * by an earlier run, and the platform is terminated once after the class.
 */
package org.sysavex.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;

public class FileManagerTest {

	private static FileManager fileManager() throws IOException {
		FileManager fm = TestPlatform.start().getFileManager();
		for (String dir : new String[] { "f1", "f1list" }) {
			// Only existing entries are deleted, so an area that is already clean is left as it
			// is.
			if (fm.existsUserContent(dir)) fm.deleteUserContent(dir);
		}
		return fm;
	}

	@AfterClass
	public static void stop() {
		// Terminates the shared platform so that a later test class gets a fresh instance from
		// getInstance.
		SysavexInit.getInstance().terminate();
	}

	private static String sorted(Vector v) {
		// Sorts the caller's Vector in place so the expected strings do not depend on listing
		// order.
		Collections.sort(v);
		return v.toString();
	}

	@Test
	public void operatesOnFilesInUserContentAndAppData() throws Exception {
		FileManager fm = fileManager();
		assertTrue(fm.createDirectoryUserContent("f1"));
		assertTrue(fm.createFileUserContent("f1/a.txt"));
		assertTrue(fm.writeUserContent("f1/a.txt", "hello".getBytes()));
		// The four-argument write replaces only the first byte without truncating, so "hello"
		// becomes "Jello".
		assertTrue(fm.writeUserContent("f1/a.txt", "J".getBytes(), 0, 1));
		assertEquals("Jello", new String(fm.readUserContent("f1/a.txt")));
		// On "Jello", the arguments 1 and 3 give "ell", which is three bytes starting at index 1.
		assertEquals("ell", new String(fm.readUserContent("f1/a.txt", 1, 3)));
		assertTrue(fm.copyFileUserContent("f1/a.txt", "f1/b.txt"));
		assertTrue(fm.renameUserContent("f1/b.txt", "f1/c.txt"));
		assertEquals(5, fm.getFileSizeUserContent("f1/c.txt"));
		// After the copy and rename, f1 holds a.txt and c.txt of 5 bytes each, so the recursive
		// size is 10.
		assertEquals(10, fm.getDirectorySizeUserContent("f1", true));
		assertEquals("text/plain", fm.getMimeTypeUserContent("f1/a.txt"));
		assertEquals("a.txt", fm.getNameUserContent("f1/a.txt"));
		assertEquals("f1", fm.getPathUserContent("f1/a.txt"));
		// A top-level entry reports "/" as its parent path.
		assertEquals("/", fm.getPathUserContent("f1"));
		assertTrue(fm.isDirectoryUserContent("f1"));
		assertTrue(new File(System.getProperty("user.home"), "Sysavex/UserContent/f1/c.txt").isFile());
		assertTrue(fm.deleteUserContent("f1"));
		assertFalse(fm.existsUserContent("f1"));

		if (fm.existsAppData("f1.bin")) fm.deleteAppData("f1.bin");
		assertTrue(fm.writeAppData("f1.bin", new byte[] { 1, 2, 3 }));
		// Unlike user content, this relative File resolves against the working directory.
		assertTrue(new File("Sysavex/AppData/f1.bin").isFile());
		assertEquals(3, fm.getFileSizeAppData("f1.bin"));
		assertTrue(fm.deleteAppData("f1.bin"));
	}

	@Test
	public void listsWithWildcardAndDateFilters() throws Exception {
		FileManager fm = fileManager();
		fm.createDirectoryUserContent("f1list");
		fm.createDirectoryUserContent("f1list/sub");
		for (String name : new String[] { "c++.txt", "cxx.txt", "old.txt", "notes.md", "sub/deep.txt" }) {
			fm.writeUserContent("f1list/" + name, name.getBytes());
		}
		// The cut-off is one minute ago and old.txt is dated two minutes ago, so the date listing
		// leaves it out.
		long before = System.currentTimeMillis() - 60000;
		new File(System.getProperty("user.home"), "Sysavex/UserContent/f1list/old.txt").setLastModified(before - 60000);

		// The plus signs count as literal characters, so cxx.txt does not match.
		assertEquals("[f1list/c++.txt]", sorted(fm.getSubFilesUserContent("f1list", "c++.txt", true)));
		// Each ? stands for exactly one character. Without recursion sub/deep.txt is not searched,
		// and notes.md fails on its extension.
		assertEquals("[f1list/c++.txt, f1list/cxx.txt, f1list/old.txt]", sorted(fm.getSubFilesUserContent("f1list", "???.txt", false)));
		assertEquals("[f1list/c++.txt, f1list/cxx.txt, f1list/notes.md, f1list/sub/deep.txt]",
				sorted(fm.getSubFilesUserContent("f1list", before, true)));
		assertEquals("[f1list/sub]", sorted(fm.getSubDirsUserContent("f1list", true)));
	}

	@Test
	public void pathsThatLeaveTheAreaAreRefused() throws Exception {
		FileManager fm = fileManager();
		// A relative climb, a climb through a real directory and a rooted climb must each throw
		// IOException in both areas.
		String[] escapes = { "../escaped.txt", "f1list/../../escaped.txt", "/../escaped.txt" };
		for (String path : escapes) {
			try {
				fm.writeUserContent(path, new byte[] { 1 });
				fail(path);
			} catch (IOException expected) {
			}
			try {
				fm.existsAppData(path);
				fail(path);
			} catch (IOException expected) {
			}
		}
		// None of the refused calls wrote a file beside UserContent.
		assertFalse(new File(System.getProperty("user.home"), "Sysavex/escaped.txt").exists());
	}

	@Test(timeout = 20000)
	public void streamsReadBackWhatWasWrittenAndEndWithMinusOne() throws Exception {
		FileManager fm = fileManager();
		byte[] data = new byte[2 * 1024 + 7];
		new Random(2).nextBytes(data);
		// With false, the stream's file lives in app data, as the two-thread test shows by reading
		// its files back with readAppData.
		OutputStream out = new IbiOutputStream(fm, "f2.bin", false);
		out.write(data[0]);
		// The single-byte write path and the array write path are both used.
		out.write(data, 1, data.length - 1);
		out.close();

		InputStream in = new IbiInputStream(fm, "f2.bin", false);
		// read returns the byte as a value from 0 to 255, hence the mask: a stored -3 reads as
		// 253.
		assertEquals(data[0] & 0xFF, in.read());
		assertEquals(6, in.skip(6));
		// Reading one byte and skipping six leaves the stream at index 7.
		assertArrayEquals(Arrays.copyOfRange(data, 7, data.length), in.readAllBytes());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(new byte[4]));
		// At the end, both forms of read give -1 and skip gives 0 rather than a negative count.
		assertEquals("nothing is left to skip", 0, in.skip(5));
	}

	@Test(timeout = 60000)
	public void streamsOnTwoThreadsWriteTheirOwnBytes() throws Exception {
		FileManager fm = fileManager();
		Thread[] writers = new Thread[2];
		for (int t = 0; t < writers.length; t++) {
			char c = (char) ('a' + t);
			writers[t] = new Thread(() -> {
				try {
					OutputStream out = new IbiOutputStream(fm, "f3" + c + ".bin", false);
					for (int i = 0; i < 300; i++) out.write(c);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			writers[t].start();
		}
		// Both writers are joined before the files are read back.
		for (Thread writer : writers) writer.join();
		for (char c : "ab".toCharArray()) {
			byte[] expected = new byte[300];
			Arrays.fill(expected, (byte) c);
			assertArrayEquals(expected, fm.readAppData("f3" + c + ".bin"));
		}
	}
}
