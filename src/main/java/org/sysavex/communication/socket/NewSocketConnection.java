package org.sysavex.communication.socket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The input and output streams of an open socket.
 */
public class NewSocketConnection {

	// input stream of the socket
	private InputStream is;

	// output stream of the socket
	private OutputStream os;

	/**
	 * Create a connection from the streams of a socket.
	 * @param is the input stream
	 * @param os the output stream
	 */
	public NewSocketConnection(InputStream is, OutputStream os) {
		this.is = is;
		this.os = os;
	}

	/**
	 * @return the input stream
	 */
	public InputStream getIbiInputStream() {
		return is;
	}

	/**
	 * @return the output stream
	 */
	public OutputStream getIbiOutputStream() {
		return os;
	}

}
