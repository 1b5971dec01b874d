package org.sysavex.security;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.security.common.SecurityConstants;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * This class contains the methods to send requests to the security servlet. The requests are built as XML network messages and the responses are parsed to the expected return values.
 * One instance is kept per security servlet URL.
 */
public class SecurityServiceStub extends ServletConnection {

	/**
	 * Keeps at most one stub per security servlet URL and turns each keystore operation into an
	 * XML request. A failed send, a null response or a MsgTypeException reply becomes an
	 * IOException.
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(SecurityServiceStub.class.getName());

	/**
	 * Maps each URL to its stub. The code here never removes entries, so a stub lives as long as
	 * the class.
	 */
	private static Hashtable stubs = new Hashtable();

	private CommonHttpInterface conn = null;
	
	private String securityServletUrl = "";

	/**
	 * Synchronized, so two threads asking for the same URL cannot both create a stub and overwrite
	 * each other's map entry. A null URL makes Hashtable.get throw NullPointerException.
	 */
	public static synchronized SecurityServiceStub getInstance(String securityServletUrl){
		SecurityServiceStub stub = (SecurityServiceStub) stubs.get(securityServletUrl);
		if(stub==null){
			stub = new SecurityServiceStub(securityServletUrl);
			stubs.put(securityServletUrl,stub);
		}
		return stub;
	}

	/**
	 * Private, so getInstance is the only way to create a stub, which keeps one stub per URL.
	 */
	private SecurityServiceStub(String securityServletUrl) {
		super(securityServletUrl);
		if ((Log.DEBUG_MODE)) {	
			LOG.debug("inside SecurityServiceStub constrcutor");
		}
		this.securityServletUrl = securityServletUrl;
		// conn is always null at this point. If the class cannot be loaded, the failure is only
		// logged in debug mode and conn stays null.
		if (conn == null) {
		
			try {
				conn = (CommonHttpInterface)Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
			} catch (InstantiationException e) {
				if ((Log.DEBUG_MODE)) {	
					LOG.debug(e.toString());
				}
			} catch (IllegalAccessException e) {
				if ((Log.DEBUG_MODE)) {	
					LOG.debug(e.toString());
				}
			} catch (ClassNotFoundException e) {
				if ((Log.DEBUG_MODE)) {	
					LOG.debug(e.toString());
				}
			}			
		}
		if ((Log.DEBUG_MODE)) {	
			LOG.debug("exiting from constructor");
		}
	}
	

	/**
	 * This method sends a request to the security servlet to delete a specified
	 * certificate from the client keystore.
	 * 
	 * @param certID The unique identifier which is used to identify a certificate in the client keystore.
	 * @return the result code returned by the servlet, or 0 if certID is null or empty.
	 */
	public int sendDeleteCertificateRequest(String certID) throws IOException {
		
		// A null or empty ID returns 0 without any request being sent.
		if (certID == null)
			return 0;
		if (certID.equals(""))
			return 0;

		// generate the XML string to send to the server
		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_DELETE_CERTIFICATE);
		xmlRequest.setMsgType("MsgTypeRequest");

		// certificate ID to XML payload
		xmlRequest.addPayload("certID", certID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			// The first payload is parsed as an int. A non-numeric payload throws
			// NumberFormatException, not IOException.
			String str = xmlResponse.getPayload(0);
			return Integer.parseInt(str);
		} else {
			throw new IOException("error when accessing security servlet");
		}
	}

		
	
	/**
	 * This method sends request to the security servlet to delete a specified keypair from the client keystore.
	 * @param keypairID The unique identifier which is used to identify a keypair in the client keystore.
	 * @return the result code returned by the servlet, or 0 if keypairID is null or empty.
	 */
	public int sendDeleteKeyPairRequest(String keypairID) throws IOException {
		// The same guard as in sendDeleteCertificateRequest: a null or empty ID returns 0 without
		// contacting the servlet.
		if (keypairID == null || keypairID.equals(""))
			return 0;

		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_DELETE_KEY_PAIR);
		xmlRequest.setMsgType("MsgTypeRequest");

		// keypair ID to XML payload
		xmlRequest.addPayload("keypairID", keypairID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			String str = xmlResponse.getPayload(0);
			return Integer.parseInt(str);
		} else {
			throw new IOException("error when accessing security servlet");
		}

	}

	
	/**
	 * This method sends a request to the security servlet to get a keypair from the client keystore.
	 * @param keypairID The unique identifier which is used to identify the keypair in the keystore.
	 * @return a vector holding the key string and the certificate string, or null if keypairID is null or empty.
	 */
	public Vector sendGetKeyPairRequest(String keypairID) throws IOException {

		Vector result = null;
		if (keypairID == null)
			return result;
		if (keypairID.equals(""))
			return result;

		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_GET_KEY_PAIR);
		xmlRequest.setMsgType("MsgTypeRequest");

		// set keypair ID
		xmlRequest.addPayload("keypairID", keypairID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			// The servlet must send the key first and the certificate second. The vector keeps
			// that order, key at index 0 and certificate at index 1.
			String strkey = xmlResponse.getPayload(0);
			String strcert = xmlResponse.getPayload(1);
			result = new Vector();
			result.addElement(strkey);
			result.addElement(strcert);
			return result;
		} else {
			throw new IOException("error when accessing security servlet");
		}
	}

	
	/**
	 * This method sends a request to the security servlet to get the private key stored in the client keystore.
	 * @param keypairID The unique identifier which is used to identify a keypair in client keystore.
	 * @return the private key string, or null if keypairID is null or empty.
	 */
	public String sendGetPrivateKeyRequest(String keypairID) throws IOException {

		String result = null;
		if (keypairID == null)
			return result;
		if (keypairID.equals(""))
			return result;

		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_GET_PRIVATE_KEY);
		xmlRequest.setMsgType("MsgTypeRequest");

		// set keypair ID
		xmlRequest.addPayload("keypairID", keypairID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			return xmlResponse.getPayload(0);
		} else {
			throw new IOException("error when accessing security servlet");
		}
	}

	/**
	 * This method sends request to get all certificate aliases in keystore.
	 * @return Returns vector of alias for each certificate in keystore.
	 */
	public Vector sendGetAllCertificateAliasesRequest() throws IOException {
		Vector vectResult = null;
		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_GET_ALL_CERT_IDS);
		xmlRequest.setMsgType("MsgTypeRequest");

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			vectResult = new Vector();
			// One alias per payload. A response with no payloads gives an empty vector, not null.
			for(int i = 0; i < xmlResponse.getParameterCount(); i++) {
				String str = xmlResponse.getPayload(i);
				vectResult.addElement(str);
			}
			return vectResult;
		} else {
			throw new IOException("error when accessing security servlet");
		}
	}

	/**
	 * This method adds a specified certificate to client keystore, which is identified by a unique identifier.
	 * @param certObj The certificate.
	 * @param certID The unique identifier which will be associated with the certificate in keystore.
	 * @return the result code returned by the servlet, or 0 if a parameter is missing or empty.
	 * 
	 */
	public int sendAddCertificateRequest(Certificate certObj, String certID) throws IOException, SysavexSecurityException {
		if (certObj == null || certID == null)
			return 0;
		// A Certificate wrapper holding no certificate object is treated like a missing parameter.
		if (certObj.certificateObj == null)
			return 0;
		if (certID.equals(""))
			return 0;

		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_ADD_CERTIFICATE);
		xmlRequest.setMsgType("MsgTypeRequest");

		// set the certificate objects
		// Certificate to XML payload
		CertificateWrapperInterface cw = SecurityManager.getInstance().getCertificateWrapper();
		
		// The certificate is serialized by the wrapper from SecurityManager before it is sent.
		String strcert = cw.getCertificateAsString(certObj.certificateObj);	
		xmlRequest.addPayload("strcert", strcert);
		xmlRequest.addPayload("certID", certID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			String str = xmlResponse.getPayload(0);
			return Integer.parseInt(str);
		} else {
			throw new IOException("error when accessing security servlet");
		}

	}

	/**
	 * This method adds a specified keypair to client keystore, which is identified by a unique identifier.
	 * @param kpObj   KeyPair parameter object which has private key and certificate.
	 * @param kpID The unique identifier which will be associated with the keypair in keystore.
	 * @return the result code returned by the servlet, or 0 if a parameter is missing or empty.
	 */
	public int sendAddKeyPairRequest(KeyPair kpObj, String kpID) throws IOException, SysavexSecurityException {

		// All six references must be present. The checks run left to right, so kpObj.cert is
		// tested before kpObj.cert.certificateObj is read.
		if (kpObj == null || kpID == null || kpObj.cert == null || kpObj.privKey == null || kpObj.cert.certificateObj == null || kpObj.privKey.privateKeyObj == null)
			return 0;
		if (kpID.equals(""))
			return 0;

		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_ADD_KEY_PAIR);
		xmlRequest.setMsgType("MsgTypeRequest");

		// set the certificate objects
		// Certificate to XML payload
		CertificateWrapperInterface cw = SecurityManager.getInstance().getCertificateWrapper();
			
		String strcert = cw.getCertificateAsString(kpObj.cert.certificateObj);
		// The private key is serialized by the same certificate wrapper as the certificate.
		String strkey = cw.getKeyAsString(kpObj.privKey.privateKeyObj);
			
		xmlRequest.addPayload("strcert", strcert);
		xmlRequest.addPayload("strkey", strkey);
		xmlRequest.addPayload("kpID", kpID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			String str = xmlResponse.getPayload(0);
			return Integer.parseInt(str);
		} else {
			// Unlike the other methods, this message includes the servlet URL.
			throw new IOException("error when accessing security servlet "+securityServletUrl);
		}
	}

	/**
	 * This method sends a request to the security servlet to get certificate from client keystore.
	 * @param ID The identification of the certificate in keystore.
	 */
	public String sendGetCertificateRequest(String ID) throws IOException {

		// ID is not checked here, so null or empty values are passed straight to addPayload.
		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_GET_CLIENT_CERTIFICATE);
		xmlRequest.setMsgType("MsgTypeRequest");

		// ID to XML payload
		xmlRequest.addPayload("ID", ID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			return xmlResponse.getPayload(0);
		} else {
			throw new IOException("error when accessing security servlet");
		}
	}

	/**
	 * This method sends a request to the security servlet to add a specified password to the client keystore, which is identified by a specific user ID.
	 * @param userID The user ID to be associated with this password in keystore.
	 * @param pwd The password to be added to keystore.
	 */
	public void sendAddPassword(String userID, String pwd) throws IOException {

		// There is no argument check. Success returns nothing, and any failure throws IOException.
		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_ADD_CLIENT_PASSWORD);
		xmlRequest.setMsgType("MsgTypeRequest");

		// user ID and password to XML payload
		xmlRequest.addPayload("userID", userID);
		xmlRequest.addPayload("pwd", pwd);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			return;
		} else {
			throw new IOException("error when accessing security servlet");
		}

	}

	/**
	 * This method sends request to security servlet to get password associated with a user ID from keystore.
	 * @param userID The user ID which is associated with password in keystore.
	 * @return the password returned by the servlet.
	 */
	public String sendGetPassword(String userID) throws IOException {
		NetworkMessage xmlRequest = new NetworkMessageXml();
		xmlRequest.setMsgOperation(SecurityConstants.MESS_OP_GET_CLIENT_PASSWORD);
		xmlRequest.setMsgType("MsgTypeRequest");

		// user ID to XML payload
		xmlRequest.addPayload("userID", userID);

		NetworkMessage xmlResponse = new NetworkMessageXml();
		boolean ok = sendRequest(xmlRequest,xmlResponse);
		if (ok == true && xmlResponse != null && !xmlResponse.getMsgType().equals("MsgTypeException")) {
			// Payload 0 is returned as is, and the servlet's reply decides what an unknown userID
			// yields.
			return xmlResponse.getPayload(0);
		} else {
			throw new IOException("error when accessing security servlet");
		}

	}
}
