/*
 * Each test fixes the exact output of one helper on small inputs, so any change in padding, byte
 * order, framing or escaping shows up as a failure.
 */
package org.sysavex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.regexp.RE;
import org.junit.Test;

/**
 * The rules of Base64, Methods and StringUtils that messages, frames and matching rest on, and the
 * logger's file.
 */
public class UtilsTest {

	@Test
	public void base64RoundTripsAndRefusesMalformedText() {
		byte[] data = { 0, -1, 62, 63, 64, 'a' };
		String text = Base64.encode(data);
		// Six bytes make 8 characters with no padding, since 6 is a multiple of 3; for example 0,
		// -1, 62 encode to "AP8+".
		assertEquals("AP8+P0Bh", text);
		// Decoding skips the CR LF inside the text.
		assertArrayEquals(data, Base64.decode("AP8+\r\nP0Bh"));
		assertEquals("", Base64.encode(null));
		// "*" is outside the Base64 alphabet, so decoding gives null rather than throwing.
		assertNull(Base64.decode("A*B="));
		assertNull(Base64.decode(null));
	}

	@Test
	public void methodsUseBigEndianFramingAndHex() throws Exception {
		byte[] buf = new byte[6];
		Methods.int2ByteArray(buf, 1, 0x01020304);
		// The int is written big-endian at offset 1, leaving bytes 0 and 5 untouched.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, buf);
		Methods.int2ByteArray(buf, 0, -2);
		assertEquals(-2, Methods.byteArray2Int(buf, 0));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Methods.writeMessageWithSize(os, new DataBuffer(new byte[] { 7, 8, 9 }));
		// A frame is a 4-byte big-endian length followed by the payload.
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 7, 8, 9 }, os.toByteArray());
		// The 1-byte DataBuffer given is smaller than the payload, yet the result holds all 3
		// bytes.
		DataBuffer read = Methods.readMessageWithSize(new ByteArrayInputStream(os.toByteArray()), new DataBuffer(1));
		assertArrayEquals(new byte[] { 7, 8, 9 }, read.toArray());
		// The header announces 5 bytes but only 1 follows, so null is returned.
		assertNull("short frame", Methods.readMessageWithSize(new ByteArrayInputStream(new byte[] { 0, 0, 0, 5, 1 }), new DataBuffer(1)));
		// These four bytes read as the length 0x300d0a0d, which is 806160909, and the reader
		// refuses a length that large with null.
		assertNull("length above the limit", Methods.readMessageWithSize(new ByteArrayInputStream(new byte[] { 0x30, 0x0d, 0x0a, 0x0d }), new DataBuffer(1)));

		assertEquals("00ff10", Methods.byteToHex(new byte[] { 0, -1, 16 }));
		// byteToHex writes lowercase hex, and hexToByte also accepts uppercase; a non-hex digit
		// throws IllegalArgumentException.
		assertArrayEquals(new byte[] { 0, -1, 16 }, Methods.hexToByte("00FF10"));
		try {
			Methods.hexToByte("0g");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void stringUtilsEscapesAndSplits() {
		// With -1, the characters &, <, > and CR are escaped, while the quote, the tab and the
		// newline are kept; the next line shows that the second argument names one more character
		// to escape.
		assertEquals("a &amp; &lt;b&gt; \"c\" &#13;\t\n", StringUtils.writeEscaped("a & <b> \"c\" \r\t\n", -1));
		assertEquals("&quot;", StringUtils.writeEscaped("\"", '"'));
		assertEquals("", StringUtils.writeEscaped(null, -1));

		String literal = "a.b*(c)+[d]$^|?{e}\\";
		// After escaping, every special character in the literal is matched as itself, so the
		// anchored pattern matches the literal only and "." no longer matches the "X".
		RE re = new RE("^" + StringUtils.escapeRegExpChar(literal) + "$");
		assertEquals(true, re.match(literal));
		assertEquals(false, re.match("aXb*(c)+[d]$^|?{e}\\"));

		// Empty fields are kept, trailing one included: "10..0." splits into 4 parts.
		assertArrayEquals(new String[] { "10", "", "0", "" }, StringUtils.getStringArray("10..0.", "."));
		assertArrayEquals(new String[] { "abc" }, StringUtils.getStringArray("abc", "."));
	}

	@Test
	public void tokenizerBufferAndStdinKeepEachCallersData() {
		assertEquals("a", StringTokenizer.getInstance("a b").nextToken());
		assertEquals("c", StringTokenizer.getInstance("c,d", ",").nextToken());

		DataBuffer buffer = new DataBuffer(new byte[] { 1, 2 });
		buffer.fill(new byte[] { 3, 4 }, 0, 2, 2);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, buffer.toArray());

		InputStream stdin = System.in;
		// System.in is swapped and then restored in finally, so later tests keep the real stdin.
		try {
			System.setIn(new ByteArrayInputStream("one\ntwo\n".getBytes()));
			assertEquals("one", IOUtils.readLine(false));
			assertEquals("two", IOUtils.readLine(false));
		} finally {
			System.setIn(stdin);
		}
	}

	@Test
	public void aLoggedLineIsAppendedToTheLogFile() throws Exception {
		// One second earlier than now, so a log file whose modification time is rounded down still
		// counts.
		long start = System.currentTimeMillis() - 1000;
		String line = "logged " + System.nanoTime();
		Log.getLog(UtilsTest.class.getName()).error(line);
		// the file that the first logger named: /sysavexLog_<time>.txt
		boolean found = false;
		// Every file in the root folder whose name starts with sysavexLog_ and that changed since
		// start is read, and the test passes if any of them contains the line.
		for (File file : new File("/").listFiles()) {
			if (file.getName().startsWith("sysavexLog_") && file.lastModified() >= start) {
				found |= new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(line);
			}
		}
		assertTrue(found);
	}
}
