package org.sysavex.communication.servicestub;

/**
 * A stub of a remote service.
 */
public interface SysavexServiceInterface {

	/**
	 * Select the server of the service.
	 * @param serverAddr the server address
	 * @param servletPath the servlet path
	 */
	public void selectServerAddress(String serverAddr, String servletPath);

	/**
	 * Select the server of the service.
	 * @param serverAddr the server address
	 * @param servletPath the servlet path
	 * @param isSecure true to use HTTPS
	 */
	public void selectServerAddress(String serverAddr, String servletPath, boolean isSecure);

}
