/*
 * Sends requests to a remote HTTP service as a one-part multipart form body and parses the XML
 * reply. Callers first set the base URL with selectServerAddress, then call openConnection, which
 * sets the boundary and opens the URL. Next they build the body with buildMultipartMessageString,
 * send it and parse the reply with sendRequestResponse, and finally call closeConnection. The
 * boundary and request language are static, so they are shared by every instance.
 */
package org.sysavex.communication.servicestub;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;

public class SysavexServiceStub implements SysavexServiceInterface {

	private static final String TWO_HYPHENS = "--";
	private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data";
	private static final String LINEBREAK = "\r\n";
	private static final String UTF_ENCODING = "UTF-8";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String CONTENT_LANG = "Content-Language";
	private static final String ACCEPT_LANG = "Accept-Language";
	/**
	 * Replaced with the current time in milliseconds by each openConnection on any instance;
	 * buildMultipartMessageString reads it, so the body must be built after the connection it is
	 * sent on is opened.
	 */
	private static String boundary = null;
	
	private static String currentLanguage = null;
	
	/**
	 * Applies to every later openConnection on any instance; null means no language headers are
	 * sent.
	 */
	public static void setRequestLanguage(String lang) {
		
		currentLanguage = lang;
		
	}

	/**
	 * Remote service URL
	 */
	protected String remoteServiceURL = "";
	
	public void selectServerAddress(String serverAddr, String servletPath) {
		
		selectServerAddress(serverAddr, servletPath, false);
		
	}
	
	public void selectServerAddress(String serverAddr, String servletPath, boolean isSecure) {
		
		if (isSecure) {
			
			remoteServiceURL = "https://" + serverAddr + servletPath;
			
		}
		else {
		
			remoteServiceURL = "http://" + serverAddr + servletPath;
			
		}
		
	}	
	
	/**
	 * Writes the request on the connection and decodes the XML response
	 * 
	 * @param conn the opened connection
	 * @param request the request to send
	 * @return the XML response
	 * @throws IOException I/O exception
	 * @throws XmlPullParserException if the response cannot be parsed
	 */
	protected NetworkMessageXml sendRequestResponse(CommonHttpInterface conn, String request) throws IOException, XmlPullParserException {

		// Get the Bytes of the request string
		conn.getOs().write(request.getBytes(UTF_ENCODING));
		
		NetworkMessageXml resp = new NetworkMessageXml();
		// A false result from decode is turned into a parse exception, so callers never receive a
		// partly decoded message.
		if (!resp.decode(conn.getIs())) throw new XmlPullParserException("Cannot parse response");
		
		return resp;
		
	}
	
	protected void closeConnection(CommonHttpInterface conn) {
		
		try {
			conn.close();
	    }
	    catch(IOException e) {}
		
	}
	
	protected CommonHttpInterface openConnection(String operationPath) throws IOException {
		
		try {
			// Reflection errors are rethrown as IOException, so callers handle a single exception
			// type.
			CommonHttpInterface conn = (CommonHttpInterface)Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		    
			boundary = Long.toString(System.currentTimeMillis());
			conn.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA + "; boundary=" + boundary);
			
			if (currentLanguage != null) {
				
				conn.setRequestProperty(CONTENT_LANG, currentLanguage);
				conn.setRequestProperty(ACCEPT_LANG, currentLanguage);
				
			}
			
			// Headers are set before open because the request properties are passed on to the
			// connection before it connects.
			conn.open(remoteServiceURL + operationPath);
			
			return conn;
			
		}
		catch (InstantiationException e) { throw new IOException("InstantiationException " + e); }
		catch (IllegalAccessException e) { throw new IOException("IllegalAccessException " + e); }
		catch (ClassNotFoundException e) { throw new IOException("ClassNotFoundException " + e); }
		
	}
	
	protected String buildMultipartMessageString(NetworkMessage mess) {
		
		String str = new String(mess.encode());
		StringBuffer toSendBuf = new StringBuffer();
		
	    this.createPart(toSendBuf, str, boundary);
	    
		// The part is followed by the closing delimiter "--boundary--", so the body holds exactly
		// one part.
		toSendBuf.append(LINEBREAK);
		toSendBuf.append(TWO_HYPHENS + boundary + TWO_HYPHENS);
		toSendBuf.append(LINEBREAK);
		
		return toSendBuf.toString();
		
	}
	
	protected void createPart(StringBuffer buf, String value, String boundary) {
		try{
			buf.append(TWO_HYPHENS + boundary);
			buf.append(LINEBREAK);
			buf.append(CONTENT_DISPOSITION + "; name=\"xml\"");
			buf.append(LINEBREAK);
			buf.append(LINEBREAK);
		    byte[] valuebytes = value.getBytes(UTF_ENCODING);
	  
			boolean urlEncode = true;
		    // the value is URL-encoded only if it contains no special character
	  		for(int index = 0 ; index < valuebytes.length ; index++){
	  			// The ranges cover space and ASCII punctuation. Bytes of non-ASCII characters are
	  			// negative as Java bytes and match no range. So "abc" or "é" are URL-encoded ("é"
	  			// becomes "%C3%A9"), while "<a>" holds '<' (60) and is appended unchanged.
	  			if (valuebytes[index] >= 32 && valuebytes[index] <= 47 ||
	    			valuebytes[index] >= 58 && valuebytes[index] <= 64 ||
	    			valuebytes[index] >= 91 && valuebytes[index] <= 96 ||
	    			valuebytes[index] >= 123 && valuebytes[index] <= 126){
		  				urlEncode = false;
	  					break;
	  			}
	  		}
	  
	  		if(urlEncode)
	    		buf.append(java.net.URLEncoder.encode(value, UTF_ENCODING));
	  		else
	    		buf.append(value);
	  		buf.append(LINEBREAK);
	
		}catch (Exception e) {
		}
	}
	
}
