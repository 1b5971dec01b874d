package org.sysavex.communication.auth;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;

/**
 * Authentication of the current user: challenges, login check and sessions with remote servers.
 */
public interface AuthenticationInterface {

	/**
	 * Generate a challenge for a user.
	 * @param userID the user identifier
	 * @return the challenge
	 */
	public String generateChallenge(String userID);

	/**
	 * Resolve a challenge.
	 * @param challengeID the challenge identifier
	 * @return the answer to the challenge
	 */
	public String resolveChallenge(String challengeID);

	/**
	 * Verify the answer to a challenge.
	 * @param userID the user identifier
	 * @param challengeID the challenge identifier
	 * @param encryptedKey the encrypted answer
	 * @return true if the answer is correct
	 */
	public boolean verifyChallenge(String userID, String challengeID, String encryptedKey);

	/**
	 * Check a login and password.
	 * @param login the login
	 * @param pwd the password
	 * @return true if the credentials are accepted
	 */
	public boolean authenticateLogin(String login, String pwd);

	/**
	 * Get the session ID for a server, opening a session if none exists.
	 * @param webURL the server URL
	 * @param messageInstance message object used for the requests
	 * @return the session ID
	 * @throws ConnectionFailedException if no session could be obtained
	 */
	public String getSessionID(String webURL, NetworkMessage messageInstance) throws ConnectionFailedException;

	/**
	 * Terminate a session with a server.
	 * @param sessionID the session ID
	 * @param webURL the server URL
	 * @param messageInstance message object used for the request
	 * @return true if the server closed the session
	 */
	public boolean terminateSession(String sessionID, String webURL, NetworkMessage messageInstance);

	/**
	 * Get the login of the current user.
	 * @return the login
	 */
	public String getCurrentUserLogin();

	/**
	 * Get the password of the current user.
	 * @return the password
	 */
	public String getCurrentUserPassword();

	/**
	 * Set whether sessions are opened with the user certificate first.
	 * @param flag true to use the certificate
	 */
	public void setUseCertificate(boolean flag);

	/**
	 * Set the user login; known sessions are dropped.
	 * @param strLogin the login
	 */
	public void setUserLogin(String strLogin);

	/**
	 * Set the user password; known sessions are dropped.
	 * @param strPwd the password
	 */
	public void setUserPassword(String strPwd);

}
