/*
 * XmlParserGenerator prints Java source for a parser class to System.out. The first test captures
 * that output into files and compiles them with the system Java compiler into a temporary folder.
 * It then loads the classes through a URLClassLoader and calls their static loadFromXML and
 * toXmlString by reflection. This is done for ResourceParam and for Reading, a class with int,
 * float and boolean fields. The other tests call the hand-written parser test directly.
 */
package org.sysavex.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sysavex.sdp.data.ResourceParam;

public class XmlParserGeneratorTest {

	/**
	 * The value is escaped as &lt; and &gt; and must come back as "h<264>".
	 */
	private static final String XML = "<?xml version=\"1.0\"?>\n<ResourceParam>\n  <name>codec</name>\n  <value>h&lt;264&gt;</value>\n</ResourceParam>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void generatedParserCompilesAndParses() throws Exception {
		File dir = folder.getRoot();
		File resourceParser = write(dir, "ResourceParamXmlParser", new Runnable() {
			public void run() {
				// With no arguments, main prints the parser for ResourceParam, which is the class
				// loaded from this file below.
				XmlParserGenerator.main(new String[0]);
			}
		});
		File readingParser = write(dir, "ReadingXmlParser", new Runnable() {
			public void run() {
				new XmlParserGenerator().generateForClass(Reading.class.getName());
			}
		});
		// The test's own class path lets the generated code resolve ResourceParam and Reading. A
		// status of 0 means both files compiled.
		int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), "-cp",
				System.getProperty("java.class.path"), resourceParser.getPath(), readingParser.getPath());
		assertEquals("the generated source compiles", 0, status);

		// Parent-first delegation takes ResourceParam and Reading from the test's loader, so the
		// objects passed to invoke have the types the generated methods expect.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader())) {
			Class<?> parser = loader.loadClass("org.sysavex.parser.ResourceParamXmlParser");
			Method load = parser.getMethod("loadFromXML", ResourceParam.class, String.class);
			ResourceParam param = new ResourceParam();
			// The methods are static, so invoke takes null as its target, and the boolean result
			// comes back boxed.
			assertEquals(true, load.invoke(null, param, XML));
			assertEquals(new ResourceParam("codec", "h<264>"), param);
			String xml = (String) parser.getMethod("toXmlString", ResourceParam.class).invoke(null, param);
			ResourceParam again = new ResourceParam();
			assertEquals(true, load.invoke(null, again, xml));
			assertEquals(param, again);
			// A different root element makes loadFromXML return false.
			assertEquals("another root is refused", false, load.invoke(null, new ResourceParam(), "<Other><name>x</name></Other>"));

			Reading reading = new Reading();
			Method loadReading = loader.loadClass("org.sysavex.parser.ReadingXmlParser").getMethod("loadFromXML", Reading.class, String.class);
			// The boolean field is written as 1 and read back as true.
			assertEquals(true, loadReading.invoke(null, reading, "<Reading><count>42</count><ratio>0.5</ratio><valid>1</valid></Reading>"));
			assertEquals(42, reading.getCount());
			assertEquals(0.5f, reading.getRatio(), 0f);
			assertEquals(true, reading.getValid());
		}
	}

	@Test(timeout = 5000)
	public void handWrittenParserParses() {
		ResourceParam param = new ResourceParam();
		assertEquals(true, test.loadFromXML(param, XML));
		assertEquals(new ResourceParam("codec", "h<264>"), param);
		ResourceParam again = new ResourceParam();
		assertEquals(true, test.loadFromXML(again, test.toXmlString(new ResourceParam("rate", "25"))));
		assertEquals(new ResourceParam("rate", "25"), again);
		// An element the parser does not expect makes it return false.
		assertEquals("an unexpected end tag is refused", false, test.loadFromXML(new ResourceParam(), "<ResourceParam><name>a</name><x/></ResourceParam>"));
	}

	@Test(timeout = 5000)
	public void handWrittenParserReadsBackMarkupCharacters() {
		ResourceParam param = new ResourceParam("a & b", "x<y>");
		ResourceParam again = new ResourceParam();
		assertEquals(true, test.loadFromXML(again, test.toXmlString(param)));
		assertEquals(param, again);
	}

	/** Runs a generator call and writes what it prints to dir/name.java. */
	private static File write(File dir, String name, Runnable generator) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured as UTF-8, and System.out is restored in finally so that a failing
		// generator does not leave it redirected.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			generator.run();
		} finally {
			System.setOut(stdout);
		}
		File file = new File(dir, name + ".java");
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}
}
