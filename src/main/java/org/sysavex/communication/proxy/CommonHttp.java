package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Basic class which opens a HTTP or HTTPS connection.
 * URLs to which a secure connection has been opened once are remembered; the
 * server certificate is checked on every connection.
 */
public class CommonHttp implements CommonHttpInterface {
	
	/** a LOG object is used to send log information according to levels (see IbiLogger)*/
	private static IbiLoggerInterface LOG = Log.getLog(CommonHttp.class.getName());

	/** Timeout value for which a connect attempt fails after no response from server. */
	private static final int  DEFAULT_CONNECT_TIMEOUT_MILLIS = 40000; /* 40 sec */
	
	/** Timeout value after which monitor read will return */
	private static final int  DEFAULT_READ_TIMEOUT_MILLIS = 5000; /*  5 sec */
	
	
	/**
	 * Vector of hosts to which ssl communication has already been opened.
	 */
	private static Vector trustesHosts = new Vector();

	/**
	 *  flag to indicate is the connection is secure or not 
	 */ 
	boolean isSecure = false;

	/**
	 * HttpURLConnection connection representing the connection
	 */
	HttpURLConnection conn  = null;
	
	/**
	 * HttpsURLConnection connection representing the connection
	 */
	HttpsURLConnection conns = null;

    /**
     * map containing the http header properties to set
     */
    HashMap<String,String> resquestProperties = new HashMap<String,String>();
    
	/**
	 * URL to access the connection
	 */
    URL httpUrl = null;
    
    private boolean isChunkEncoding=false;
    
	/**
	 * Open the connection to the HTTP server.
	 * The URL is re-encoded to escape illegal characters.
	 * @param url The server address to open the connection to.
	 * @exception IOException when not able to connect.
	 */
	public void open(String url) throws IOException{
		open(url,DEFAULT_CONNECT_TIMEOUT_MILLIS,DEFAULT_READ_TIMEOUT_MILLIS);	
	}
	
	/**
	 * Open the connection to the HTTP server.
	 * The URL is re-encoded to escape illegal characters.
	 * @param url The server address to open the connection to.
	 * @param connectTimeoutMillis The timeout value for which a connect attempt fails after no response from server.
	 * @param readTimeoutMillis The timeout value after which the read will return.
	 * @exception IOException when not able to connect.
	 */
	public void open(String url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
		
		/* avoid busy characters */
		URL tmpurl = new URL(url);
		
		URI uri=null;
		try {
			uri = new URI(tmpurl.getProtocol(), tmpurl.getUserInfo(), tmpurl.getHost(), tmpurl.getPort(),
					tmpurl.getPath(),tmpurl.getQuery(),tmpurl.getRef());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		String encodedUrl = uri.toASCIIString();
		
		this.httpUrl = new URL(encodedUrl);
        	
		if (!httpUrl.getProtocol().toLowerCase().equals("https")){
			int nbAttempts=0;
			do{
				try {
					conn = (HttpURLConnection)this.httpUrl.openConnection();
					conn.setRequestMethod("POST");
					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					conn.setConnectTimeout(connectTimeoutMillis);
					conn.setReadTimeout(readTimeoutMillis);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setAllowUserInteraction(false);
					conn.setRequestProperty("Accept-Charset", "utf-8");
					
					for (String key : resquestProperties.keySet()) {
						String value = resquestProperties.get(key);
						if ((value!=null)&&(!value.equals(""))){
							conn.setRequestProperty(key, value);
						}
						
					}
					
					if (isChunkEncoding){
						conn.setChunkedStreamingMode(1024);
					}
					
					conn.connect();
					isSecure=false;
					break;
					
				} catch(Exception e){
					e.printStackTrace();
					nbAttempts++;
					
					if (Log.DEBUG_MODE){
						LOG.warn("Connection to "+ url + " failed, RETRY "+nbAttempts+" "+e.getMessage());
					}
					if (nbAttempts>1){
						if (Log.DEBUG_MODE){
							LOG.warn("failed to open connection to " + url + " " + e.getMessage());
						}
						throw new IOException("Could not connect to server, with max attempts");
					}
				}
			}while(true);
			
		}else{
			
			/* SSL, create secure connection */
		    conns = HTTPSURLConnection.getConnection(this.httpUrl, trustesHosts.contains(encodedUrl));
		    conns.setRequestMethod("POST");
		    conns.setDefaultUseCaches(false);
		    conns.setUseCaches(false);
		    conns.setConnectTimeout(connectTimeoutMillis);
		    conns.setReadTimeout(readTimeoutMillis);
		    conns.setDoInput(true);
		    conns.setDoOutput(true);
		    conns.setAllowUserInteraction(true);
		    
		    conns.setHostnameVerifier(HOSTNAME_VERIFIER);
	        conns.setRequestProperty("Accept-Charset", "utf-8");
	        
	        for (String key : resquestProperties.keySet()) {
				String value = resquestProperties.get(key);
				if ((value!=null)&&(!value.equals(""))){
					conns.setRequestProperty(key, value);
				}
				
			}
			
			if (isChunkEncoding){
				conns.setChunkedStreamingMode(1024);
			}
		    
		    conns.connect();
	        trustesHosts.add(url);
	        isSecure=true;
		}
        

	}

	/*
	 * (non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#getOs()
	 */
	@Override
	public OutputStream getOs() throws IOException {
		if(isSecure){
			return conns.getOutputStream();
		}else{
			return conn.getOutputStream();
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#getIs()
	 */
	@Override
	public InputStream getIs() throws IOException {
		if(isSecure){
			return  conns.getInputStream();
		}else{
			return conn.getInputStream();
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#close()
	 */
	@Override
	public void close() {

		try{
			if(isSecure){
				conns.getInputStream().close();
				conns.getOutputStream().close();
			}else{
				conn.getInputStream().close();
				conn.getOutputStream().close();
			}
			
		}catch(Exception x){
			// ignore, just make sure resources are closed if possible.
		}

		try{
			if(isSecure){
				conns.disconnect();
				conns=null;
			}else{
				conn.disconnect();
				conn=null;
			}
			
		}catch(Exception x){
			// ignore, just make sure resources are closed if possible.
		}

		
	}


	/* (non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#setRequestProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setRequestProperty(String key, String value) throws IOException {
		
			resquestProperties.put(key, value);
	
		
	}
	
	
   
	// Called for a host name the server certificate does not match, which the default
	// verifier refuses; server certificates are checked by the trust managers installed in
	// HTTPSURLConnection.
	final static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {

	    public boolean verify(String hostname, SSLSession session) {
	 
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};

	
	/*(non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#setChunkEncoding()
	 */
	@Override
	public void setChunkEncoding() {
		isChunkEncoding=true;
	
	}

	
	/*(non-Javadoc)
	 * @see org.sysavex.communication.proxy.CommonHttpInterface#setContentEncoding()
	 */
	public void setContentEncoding(){
		isChunkEncoding=false;
	}

}
