/*
 * Runs TestClass.main with standard output captured and checks that it prints one line starting
 * with "date :" whose rest parses to a fixed instant.
 */
package junk;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class TestClassTest {

	@Test
	public void mainPrintsItsDate() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The finally block puts the real System.out back even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			TestClass.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String line = out.toString().trim();
		assertEquals(true, line.startsWith("date :"));
		// Locale.US lets English day and month names parse under any default locale.
		long printed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(line.substring(6)).getTime();
		assertEquals(1333025495000L, printed);
	}
}
