/*
 * Keeps one shared authenticator that turns a server URL into a session ID, caching IDs per URL in
 * a static table and reusing them until the login or password is changed. A cache miss in
 * getSessionID runs authenticateAndGetSessionId. When certificate use is enabled, that method
 * tries a two-step signed exchange, and it falls back to the login and password request in
 * authenticateUserCredentials if a step fails or no usable key pair exists. Each network step
 * clears the caller's NetworkMessage and hands that one object to sendRequest as both request and
 * response. The login, password and session table are static, so every instance returned by
 * getInstance sees the same values.
 */
package org.sysavex.communication.auth;

import java.util.Hashtable;
import java.util.Random;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.security.SysavexSecurityException;
import org.sysavex.security.KeyPair;
import org.sysavex.security.SecurityManager;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

public final class AuthenticationManager extends ServletConnection implements AuthenticationInterface {

	// logger
	private final static IbiLoggerInterface LOG = Log.getLog( AuthenticationManager.class.getName() );
	
	private static String  userLogin = null; // used to open session
	private static String userPassword = null; // used to open session if no certificate available

	/**
	 * Counter behind newMsgId; it belongs to the instance, so IDs start again at zero after
	 * terminateInstance and a new getInstance.
	 */
	private int reqId = 0 ; // sequence of request;
	private static AuthenticationManager singleton = null;
	/**
	 * Maps a server URL string to its session ID; Hashtable rejects null keys and values, so only
	 * non-null IDs can be stored.
	 */
	private static Hashtable hshtbSessions= null; // session id for each url
	/**
	 * When true, authenticateAndGetSessionId tries the certificate exchange before the password
	 * login; it starts false and is kept per instance.
	 */
	private boolean useCertificateFirst = false;
	
	private AuthenticationManager() {
		super(null);
		hshtbSessions= new Hashtable();
	}

	// public methods
	public synchronized static AuthenticationManager getInstance()	{
		if ( singleton == null ) {
			singleton = new AuthenticationManager();
		}
		return singleton;
	}

	/**
	 * Drops every cached session and the singleton; a later getInstance builds a fresh instance
	 * whose constructor creates a new table.
	 */
	public synchronized static void terminateInstance() {
		hshtbSessions.clear();
		hshtbSessions = null;
		singleton = null;
	}

	public synchronized String generateChallenge( String userID ) {
		// TODO : To be implemented !
		if ( Log.DEBUG_MODE ) {LOG.warn( "Harcoded challenge, should be fixed" );}
		return "xxx";
	}

	public synchronized String resolveChallenge( String challengeID ) {
		// TODO : To be implemented !
		if ( Log.DEBUG_MODE ) {LOG.warn( "Harcoded challenge, should be fixed" );}
		return "xxx";
	}

	public synchronized boolean verifyChallenge( String userID, String challengeID, String encryptedKey ) {
		// TODO : To be implemented !
		if ( Log.DEBUG_MODE ) {LOG.warn( "Harcoded challenge, should be fixed" );}
		// no answer can be checked yet, so none is accepted
		return false;
	}

	public synchronized boolean authenticateLogin( String login, String pwd) {
		// the login and password of the current user are the only credentials known here
		if ( Log.DEBUG_MODE ) {LOG.warn( "Login checked against the current user only" );}
		// Both values must equal the stored ones; while no password has been set, userPassword is
		// null, equals returns false and the login is refused.
		if ( pwd.equals(userPassword) && login.equals(userLogin) ) {
			return true;
		} 
		return false;
	}

	public synchronized String getSessionID(String webURL, NetworkMessage messageInstance) throws ConnectionFailedException {
		if ( webURL == null ) {
			throw new ConnectionFailedException( webURL );
		}
		if ( webURL.trim().equals( "" ) ) {
			throw new ConnectionFailedException( webURL );
		}
		String sessionID = null;
		// A cached ID for this exact URL string is returned without contacting the server; a
		// differently written form of the same URL misses the cache and authenticates anew.
		if (hshtbSessions.containsKey ( webURL)) {
			sessionID = (String) hshtbSessions.get(webURL);	
			if ( sessionID == null ) {
				if (Log.DEBUG_MODE) { LOG.warn( "getSessionID : URL exist but entry is null ??" ); }
			}
		} else {
			// The message is cleared before reuse so payloads left from an earlier exchange are
			// not sent with the login request.
			messageInstance.clear(); 
			sessionID = authenticateAndGetSessionId( webURL, messageInstance );	
			if ( sessionID == null ) {
				if (Log.DEBUG_MODE) { LOG.warn( "getSessionID : could not authenticate new session" ); }
			}
		}

		// A failed authentication becomes a ConnectionFailedException instead of a null return, so
		// callers get either a non-null ID or an exception.
		if ( sessionID == null ) {
			throw new ConnectionFailedException( webURL );
		}
		return sessionID;
	}


	public synchronized boolean terminateSession( String sessionID, String webURL, NetworkMessage messageInstance ) {
		if ( sessionID == null ) { return false; }
		if ( sessionID.equals( "" ) ) { return false; }
		if ( webURL == null ) { return false; }
		if ( webURL.equals( "" ) ) { return false; }
		//Sends HTTP request TerminateSession
		messageInstance.clear();
		NetworkMessage mess = messageInstance;
		mess.setMsgId( newMsgId() );
		mess.setMsgOperation( "TerminateSession" );
		mess.setMsgType( "MsgTypeRequest" );
		mess.addPayload( "sessionId" , sessionID );
		// resp is the same object as mess, so the checks below read whatever sendRequest left in
		// that shared message.
		NetworkMessage resp = messageInstance;
		boolean ok = sendRequest( mess , resp , webURL );
		// The cached ID is removed even when the server answers with an exception message, so the
		// next getSessionID for this URL authenticates again.
		hshtbSessions.remove(webURL);
		if (ok && resp != null && ! resp.getMsgType().equals( "MsgTypeException" ) ){
			return true;
		} else {
			return false;
		}
	}


	///////// Getters and Setters ///////////////

	public String getCurrentUserLogin() {
		return userLogin;
	}
	
	public String getCurrentUserPassword() {
		return userPassword;
	}
	
	public void setUseCertificate(boolean flag) {
		if ( Log.DEBUG_MODE ) { LOG.debug("Auth manager is set to use certificate " + flag  ); }
		useCertificateFirst = flag;
	}
	

/////////////////////////////////////////////////////// Public Methods ///////////////////////////////////////////////////////
	// Empty sessions if set a new user.
	public synchronized void setUserLogin( String strLogin ) {
		userLogin = strLogin;
		// Sessions are stored per URL and not per user, so the whole table is emptied to stop IDs
		// opened under the previous credentials from being reused.
		hshtbSessions.clear();
	}
	
	// Empty sessions if set a new pwd.
	public synchronized void setUserPassword( String strPwd ) {
		userPassword = strPwd;
		hshtbSessions.clear();
	}
	
	
/////////////////////////////////////////////////////// Private Methods ///////////////////////////////////////////////////////

	
	private String authenticateAndGetSessionId( String webURL, NetworkMessage messageInstance ) {
		// errors
		if (userLogin == null) {return null;}
		// A blank login stops authentication before any request, since both the certificate
		// request and the password login send userLogin.
		if (userLogin.trim().equals("")) {return null;}
		if ( webURL == null ) { return null; }
		if ( webURL.trim().equals( "" ) ) { return null; }
		
		String newSession = null;
		// The certificate path sends CertificateStartSessionLogin, signs a string built from the
		// reply, then sends CertificateEndSessionLogin and decrypts the session ID it returns.
		if (useCertificateFirst) {
			if ( Log.DEBUG_MODE ) { LOG.debug("authenticate using certif. " + webURL  ); }
			//Sends request CertificateStartSessionLogin
			messageInstance.clear();
			NetworkMessage mess = messageInstance;
			mess.setMsgId( newMsgId() );
			mess.setMsgOperation( "CertificateStartSessionLogin" );
			mess.setMsgType( "MsgTypeRequest" );
			mess.addPayload("userLogin" , userLogin);
			NetworkMessage resp = messageInstance;
			boolean ok = sendRequest( mess , resp , webURL );
			if (! ok || resp == null || resp.getMsgType().equals( "MsgTypeException" ) ){
				newSession = null;
				if ( Log.DEBUG_MODE ) { LOG.warn("authenticate failed so try fall-back option"); }
				return authenticateUserCredentials( webURL, messageInstance );
			}
			// Payload 0 of the start reply is taken as the server's random value and is echoed
			// back inside the signed string.
			String randomNumber = resp.getPayload(0);
			
			Random rndm = new Random();
			int r1 = rndm.nextInt();
					
			// The parts are joined with '#'; for r1 = 42, a server value R and a URL U the string
			// is 42#R#U, so the signature covers this URL and this server value.
			String strtosend =  r1  + "#" +randomNumber + "#"+webURL;
			try {
				KeyPair kp =  SecurityManager.getInstance().getKeyPair(userLogin);
				// A key pair with any missing part sends the flow to the password login instead of
				// ending authentication.
				if (kp == null || kp.privKey == null || kp.cert == null || kp.privKey.privateKeyObj == null || kp.cert.certificateObj == null)
				{
					if ( Log.DEBUG_MODE ) {
						 if ( kp == null ) LOG.warn("no key pair for user " + userLogin);
						 else if (kp.privKey == null) LOG.warn("no priv in key pair for user " + userLogin);
						 else if (kp.cert == null) LOG.warn("no cert in key pair for user " + userLogin);
						 else if (kp.privKey.privateKeyObj == null) LOG.warn("no obj in priv in key pair for user " + userLogin);
						 else if (kp.cert.certificateObj == null) LOG.warn("no obj in cert in key pair for user "+ userLogin);
						
						LOG.warn("authenticate failed (2) so try fall-back option"); 
					}
					
					return authenticateUserCredentials( webURL, messageInstance );
				}
				// The string is hashed first, and the hash rather than the raw string is signed
				// with the user's private key; the raw string and the signature are then sent
				// together.
				String hashedData =  SecurityManager.getInstance().hash(  strtosend);
				String signeddata = SecurityManager.getInstance().sign( hashedData , kp.privKey );
				if ( Log.DEBUG_MODE ) { 
					LOG.debug("- strtosend " + strtosend);
					LOG.debug("- hashedData "+ hashedData );
					LOG.debug("- signeddata " + signeddata);
				}  
				
				messageInstance.clear();
				NetworkMessage xmlReq = messageInstance;
				xmlReq.setMsgId( newMsgId() );
				xmlReq.setMsgOperation( "CertificateEndSessionLogin" );
				xmlReq.setMsgType(  "MsgTypeRequest" );
				xmlReq.addPayload( "strtosend" , strtosend );
				xmlReq.addPayload( "signeddata" , signeddata );
				NetworkMessage xmlResp = messageInstance;
				ok = sendRequest(  xmlReq , xmlResp , webURL );
				if (! ok || xmlResp == null || xmlResp.getMsgType().equals( "MsgTypeException" ) ){
					newSession = null;
					if ( Log.DEBUG_MODE ) { LOG.warn("authenticate failed (3) so try fall-back option"); }
					return authenticateUserCredentials( webURL, messageInstance );
				}
				
				// The session ID arrives encrypted in payload 0 and is decrypted with the same
				// private key that produced the signature.
				newSession = xmlResp.getPayload(0);
				newSession = SecurityManager.getInstance().decrypt( newSession , kp.privKey );
			} catch (InvalidParameterException e) {
				// Errors raised by the security layer end authentication with null and, unlike
				// failed requests, do not fall back to the password login.
				e.printStackTrace();
				return null;
			} catch (SysavexSecurityException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			if ( Log.DEBUG_MODE ) { LOG.warn("authenticate using credentials for " + webURL  ); }
			newSession = authenticateUserCredentials( webURL, messageInstance ); 
		}
		
		// The result of the else branch or of the completed certificate exchange is cached under
		// the URL so getSessionID can reuse it.
		if ( newSession != null ) {
			hshtbSessions.put(webURL, newSession);
		} else {
			if ( Log.DEBUG_MODE ) {	LOG.warn("could not authenticate, session is null"); }
		}
		return newSession;
	}

	
	private String authenticateUserCredentials( String strURL, NetworkMessage messageInstance  ) {
		// errors
		if ( Log.DEBUG_MODE ) { LOG.warn("using login " + userLogin + " for url "  + strURL); }
		// A missing or blank password ends here with null, before any request is sent.
		if (userPassword == null) {return null;}
		if (userPassword.trim().equals("")) {return null;}
		
		String newSession = null;
		//Sends HTTP request SessionLogin
		messageInstance.clear();
		NetworkMessage mess = messageInstance;
		mess.setMsgId( newMsgId() );
		mess.setMsgOperation( "StartSessionLogin" );
		mess.setMsgType( "MsgTypeRequest" );
		mess.addPayload( "userLogin" , userLogin );
		mess.addPayload( "userPassword" , userPassword );
		NetworkMessage resp = messageInstance;
		boolean ok = sendRequest( mess , resp , strURL );
		if (ok && resp != null && ! resp.getMsgType().equals( "MsgTypeException" ) ){
			// A reply with no parameters counts as a failure, since the session ID is read from
			// payload 0.
			if (resp.getParameterCount() >= 1) {  
				newSession = resp.getPayload(0); 
			} else {
				if ( Log.DEBUG_MODE ) { LOG.debug("invalid response " + resp); }
				return null;
			}
		}else {
			if ( Log.DEBUG_MODE ) { LOG.debug("invalid response " + resp);	}
			return null; 
		}
		return newSession;
	}

	
	// message ids are local to the current instance
	private String newMsgId() {
		// Post-increment yields REQID_0, then REQID_1 and so on.
		return "REQID_" + reqId++;
	}
}
