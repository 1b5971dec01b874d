package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Platform access to an HTTP or HTTPS connection.
 */
public interface CommonHttpInterface {

	/**
	 * Open a connection.
	 * @param url the URL
	 * @throws IOException if the connection failed
	 */
	public void open(String url) throws IOException;

	/**
	 * Open a connection with timeouts.
	 * @param url the URL
	 * @param connectTimeoutMillis the connect timeout in milliseconds
	 * @param readTimeoutMillis the read timeout in milliseconds
	 * @throws IOException if the connection failed
	 */
	public void open(String url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException;

	/**
	 * @return the output stream of the connection
	 * @throws IOException on error
	 */
	public OutputStream getOs() throws IOException;

	/**
	 * @return the input stream of the connection
	 * @throws IOException on error
	 */
	public InputStream getIs() throws IOException;

	/**
	 * Close the connection.
	 * @throws IOException on error
	 */
	public void close() throws IOException;

	/**
	 * Set a request header.
	 * @param key the header name
	 * @param value the header value
	 * @throws IOException on error
	 */
	public void setRequestProperty(String key, String value) throws IOException;

	/**
	 * Use chunked transfer encoding.
	 */
	public void setChunkEncoding();

	/**
	 * Use content encoding (no chunked transfer encoding).
	 */
	public void setContentEncoding();

}
