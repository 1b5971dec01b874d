/*
 * Sends NetworkMessage requests to a servlet by HTTP POST and decodes the reply into a response
 * message the caller supplies. Every public send method leads into the four-argument sendRequest.
 * For each attempt it builds a fresh connection object, sets optional language and multipart
 * headers, writes the encoded or multipart body and decodes the answer. The language and the
 * session id are static, so every instance shares them.
 */
package org.sysavex.utils;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.proxy.CommonHttpInterface;
import java.net.URLEncoder;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.security.SecurityServiceStub;

public class ServletConnection {
	private static final IbiLoggerInterface LOG = Log.getLog(SecurityServiceStub.class.getName());

	private static final String CONTENT_TYPE 		= "Content-Type";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String TWO_HYPHENS 		= "--";
	private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data";
	private static final String LINEBREAK 			= "\r\n";
	private static final String UTF_ENCODING 		= "UTF-8";

	private static final String CONTENT_LANG 		= "Content-Language";
	private static final String ACCEPT_LANG 		= "Accept-Language";

	/**
	 * Null means no language headers are sent; setRequestLanguage changes it for all later
	 * requests.
	 */
	private static String currentLanguage = null;


	/**
	 * Cached once for all instances; the first successful getSessionId call fixes it, using that
	 * instance's URL as the session key.
	 */
	private static String sessionId	;
	protected String servletURL = null;

    public ServletConnection (String servletURL){
        this.servletURL = servletURL;
    }

	public static void setRequestLanguage(String lang)
	{
		currentLanguage = lang;
	}


	protected static String getCurrentSessionId(String sessionKey)throws ConnectionFailedException
	{
		String newSession = AuthenticationManager.getInstance().getSessionID(sessionKey, new NetworkMessageXml());
		if (newSession == null)
		{
			if (Log.DEBUG_MODE) LOG.warn("cannot create new session for " + sessionKey);
			throw new ConnectionFailedException("cannot create new session");
		}
		return newSession;
	}

	/**
	 * Fetches a session only while the cache is null or empty, so later calls get the same id,
	 * even from instances with another URL.
	 */
	public String getSessionId() throws Exception {
		if (sessionId == null || sessionId.length() == 0)
		{
			sessionId = getCurrentSessionId(servletURL);
		}
		return sessionId;
	}


	protected CommonHttpInterface getConnection()
	{
		CommonHttpInterface conn = null;

		try
		{
			// The class is loaded by name on every call; any of the three caught failures gives
			// null.
			conn = (CommonHttpInterface)java.lang.Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		}
		catch (InstantiationException e)
		{
			if (Log.DEBUG_MODE) LOG.debug(e.toString());
		}
		catch (IllegalAccessException e)
		{
			if (Log.DEBUG_MODE) LOG.debug(e.toString());
		}
		catch (ClassNotFoundException e)
		{
			if (Log.DEBUG_MODE) LOG.debug(e.toString());
		}

		return conn;
	}

	 public boolean sendRequest(NetworkMessage request, NetworkMessage response) {
	        return sendRequest(request, response, servletURL);
	 }

	 public boolean sendMultipartRequest(NetworkMessage request, NetworkMessage response) {
	        return sendMultipartRequest(request, response, servletURL);
	 }

	 public boolean sendRequest(NetworkMessage request, NetworkMessage response, String servletURL) {
		 return sendRequest(request, response, servletURL, false);
	 }

	 public boolean sendMultipartRequest(NetworkMessage request, NetworkMessage response, String servletURL) {
		 return sendRequest(request, response, servletURL, true);
	 }

	/**
	 * Send http POST request
	 * @param request message to send
	 * @param response message filled with the decoded answer
	 * @param servletURL address of the servlet
	 * @param isMultipart true to send the request as multipart form data
	 * @return true once an answer has been read, false if the request could not be sent
	 */
	public boolean sendRequest(NetworkMessage request, NetworkMessage response, String servletURL, boolean isMultipart)
	{
		// Each attempt that throws closes its connection and counts toward MAX_ATTEMPTS_HTTP. A
		// null connection from getConnection throws on first use, so it also counts as a failed
		// attempt.
		int retry=0,retryLimit=CommunicationConstants.MAX_ATTEMPTS_HTTP;
		CommonHttpInterface conn=null;
		OutputStream os;

		// Either message being null returns false before any connection is made.
		if ((request==null)||(response==null)) return false;

	    while (retry<retryLimit)
		{
	      try
	      {

            String boundary = null;

            if (isMultipart)
	        	boundary = Long.toString(System.currentTimeMillis());
	         conn=getConnection();
	         if (isMultipart)
	         {
	        	conn.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA + "; boundary=" + boundary);
	         }

	         if (currentLanguage != null)
	         {
	            conn.setRequestProperty(CONTENT_LANG, currentLanguage);
	            conn.setRequestProperty(ACCEPT_LANG, currentLanguage);
	         }

	         conn.open(servletURL);

	         os=conn.getOs();

	         if (isMultipart)
	            os.write(buildMultipartMessageString(request, boundary));
	         else
	            os.write(request.encode()); // this line put request in outputstream and send it to webserver via connection instance

	         // A reply that fails to decode ends the call with false at once, with no retry.
	         if (!response.decode(conn.getIs())) // decode the answer into the response; false if decoding failed
	         {
	        	 if (Log.DEBUG_MODE) LOG.error("ERROR Message XmlEncoding, retry: " + retry + "/" + retryLimit);
	        	 conn.close();
	        	 return false;
	         }

	         // A failure to close after a good decode is only logged, and the call still returns
	         // true.
	         try
	         {
	        	 conn.close();
	         } catch (Exception ex)
	         {
	        	 LOG.warn("Unable to close the connection with the servlet :"+servletURL);
	         }
	         return true;
	      }
	      catch (Exception e)
	      {
	    	 try
	    	 {
		     	if (conn != null)
		     		conn.close();
	    	 } catch (Exception ex)
	    	 {
	    		 LOG.warn("Unable to close the connection with the servlet :"+servletURL);
	    	 }
	    	 retry++;
	      }
		}
	    // Reached only after every attempt has thrown.
	    return false;
	}
	    /**
	     * Wraps the encoded request in one form part named xml and ends it with the boundary
	     * between two pairs of hyphens. The encoded bytes are read with the platform default
	     * charset, then the whole text is written as UTF-8.
	     */
	    protected byte[] buildMultipartMessageString( NetworkMessage mess , String boundary)
	    {
	    	String str = new String(mess.encode());

	    	StringBuffer toSendBuf = new StringBuffer();
	    	createPart(toSendBuf, str, boundary);
	    	toSendBuf.append(LINEBREAK);
	    	toSendBuf.append(TWO_HYPHENS + boundary + TWO_HYPHENS);
	        toSendBuf.append(LINEBREAK);
	        try
	        {
				return toSendBuf.toString().getBytes(UTF_ENCODING);
			} catch (UnsupportedEncodingException e) {
				return null;
			}
	    }

	    protected void createPart(StringBuffer buf, String value, String boundary)
	    {
	         try
	         {
	            buf.append(TWO_HYPHENS + boundary);
	            buf.append(LINEBREAK);

	            buf.append(CONTENT_DISPOSITION + "; name=\"" + "xml" + "\"" + LINEBREAK);

	            buf.append(LINEBREAK);
	            byte[] valuebytes = value.getBytes(UTF_ENCODING);

	            // the value is URL encoded only when it contains no punctuation character
	            boolean urlEncode = true;
	            // Bytes are signed, so non-ASCII text passes the scan: é alone is UTF-8 bytes 0xC3
	            // 0xA9, both negative, so it is sent URL-encoded as %C3%A9. Space falls in the
	            // first range, so any value with a space goes out unencoded.
	            for (int index = 0; index < valuebytes.length; ++index)
	            {
	                if ( (valuebytes[index] >= 32 && valuebytes[index] <= 47) ||
	                     (valuebytes[index] >= 58 && valuebytes[index] <= 64) ||
	                     (valuebytes[index] >= 91 && valuebytes[index] <= 96) ||
	                     (valuebytes[index] >= 123 && valuebytes[index] <= 126) )
	                {
	                	urlEncode = false;
	                	break;
	                }
	            }
	            if (urlEncode)
	            {
	            	buf.append(URLEncoder.encode(value, UTF_ENCODING));
	            }
	            else
	            {
	            	buf.append(value);
	            }
	            buf.append(LINEBREAK);
	         }
	         catch (Exception e) {}
	    }
}
