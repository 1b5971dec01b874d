package org.sysavex;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in server of stubs/ for tests, as a process of its own (in this JVM it would
 * share the platform's singletons), on a free port, with its folders under target/standin. Its
 * certificate folder holds alice.pem, the certificate of the test user alice.
 */
public final class StandIn {

	public static final File DIR = new File("target/standin");
	public static final File FILES = new File(DIR, "files");

	private static String base;

	private StandIn() {
	}

	/**
	 * @return the URL of a path on the stand-in shared by the tests, started on first use and
	 *         stopped when the JVM exits
	 */
	public static synchronized String url(String path) throws Exception {
		if (base == null) {
			final Process server = start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			base = "http://127.0.0.1:" + port(server);
		}
		return base + path;
	}

	/**
	 * Starts a stand-in on a free port with a keystore folder of its own.
	 * 
	 * @param extra more arguments, for example --https port cert.pem key.pem
	 */
	public static Process start(String... extra) throws Exception {
		File certs = new File(DIR, "certs");
		certs.mkdirs();
		FILES.mkdirs();
		Files.copy(StandIn.class.getResourceAsStream("/security/alice.crt"), new File(certs, "alice.pem").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + System.getProperty("user.home"), "-cp",
				System.getProperty("java.class.path"), "org.sysavex.standin.StandInServer", "0", certs.getPath(),
				FILES.getPath(), Files.createTempDirectory(DIR.toPath(), "keystore").toString()));
		command.addAll(Arrays.asList(extra));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Waits for the READY line of a started stand-in, then keeps draining its output.
	 * 
	 * @return its port
	 */
	public static int port(Process server) throws Exception {
		final BufferedReader out = server.inputReader();
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("READY ")) {
		}
		if (line == null) {
			throw new IllegalStateException("the stand-in did not start");
		}
		Thread drain = new Thread(() -> out.lines().count());
		drain.setDaemon(true);
		drain.start();
		return Integer.parseInt(line.substring("READY ".length()));
	}
}
