package org.sysavex.communication.proxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.sysavex.security.Certificate;
import org.sysavex.security.SecurityInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Utility class used to get handle to SSL connection and check the validity of the certificate sent
 * by the server by using our certificate tools.
 */
public class HTTPSURLConnection {

    /** a LOG object is used to send log information according to levels (see IbiLogger) */
    private static IbiLoggerInterface LOG = Log.getLog(HTTPSURLConnection.class.getName());
    
    

     /**
     * Installs the trust manager for hosts that are already known.
     * The server certificate is still validated with the SecurityManager.
     * @param conn HttpsURLConnection to configure. 
     * @return false if an error occurs.
     */  
   private static boolean  trustedHost(HttpsURLConnection conn)
   {
    return checkTrustSysavexHosts(conn);
   }

   
   /**
    * Installs a trust manager that validates the server certificate with the SecurityManager.
    * @param conn HttpsURLConnection to configure
    * @return false if an error occurs.
    */  
   private static boolean checkTrustSysavexHosts(HttpsURLConnection conn)
   {
       // Create a trust manager that validates server certificates against the current root
    TrustManager[] trustSysavexCerts = new TrustManager[] {new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        	if (Log.DEBUG_MODE){
            	LOG.debug("getAcceptedIssuers ");
        	}
            return new java.security.cert.X509Certificate[0];
        }
        @Override
        public void checkClientTrusted(
                java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
            // Trust always
        	if (Log.DEBUG_MODE){
        		LOG.trace("checkClientTrusted authType "+authType);
        		LOG.trace("X509Certificate[] " +chain);
        		LOG.trace(" - nb verts  " + chain.length);
        		LOG.trace(" - cert 0  " + chain[0].toString());
        	}

        }

        @Override
        public void checkServerTrusted(
                java.security.cert.X509Certificate[] chain,
                String authType) throws CertificateException {
        	if (Log.DEBUG_MODE){
        		LOG.trace("checkServerTrusted authType "+authType);
            	LOG.trace("X509Certificate[] " +chain);
            	LOG.trace(" - nb verts  " + chain.length);
            	LOG.trace(" - cert 0  " + chain[0].toString());
        	}

            if (chain.length < 1){
            	
            	throw new CertificateException("No root certificate defined");
            }

            Certificate newcert = new Certificate();
            newcert.certificateObj = chain[0];
            SecurityInterface sm = org.sysavex.security.SecurityManager.getInstance();
            try {
            	boolean ok = sm.verifyCertificate(newcert);
            	if (Log.DEBUG_MODE){
            		LOG.debug("VERIFIED cert with current root result  = " + ok);
            	}
            	if (! ok) {
            		throw new CertificateException("Server certificate cannot be validated with current root certificate");
            	}
            }catch(Exception e)
              {
            	if (Log.DEBUG_MODE){
            		LOG.debug("SysavexSecurityException "+e.getMessage());
            		e.printStackTrace();
            	}
                throw new CertificateException("SysavexSecurityException "+e.getMessage());


              }
        }

    }};

    // Install the verifying trust manager
    try {
        SSLContext sc = SSLContext.getInstance("TLS");

        sc.init(null, trustSysavexCerts, new java.security.SecureRandom());
        conn.setSSLSocketFactory(sc.getSocketFactory());
        return true;

    } catch (Exception e) {
    	e.printStackTrace();
    }
    return false;
   }

   
   
   final static HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {

	    /**
	     * Logs the peer certificate chain. Called for a host name the certificate does not
	     * match, which the default verifier refuses.
	     * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	     */
	    @Override
		public boolean verify(String hostname, SSLSession session) {
	    	try
	            {
	                X509Certificate[] certs = session.getPeerCertificateChain();
	                if (Log.DEBUG_MODE){
	                	LOG.trace(" - nb verts  " + certs.length);
	                	LOG.trace(" - cert 0  " + certs[0].toString());
	                }
	            }
	            catch (SSLPeerUnverifiedException e)
	            {
	                e.printStackTrace();
	            }
	        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	    }
	};
	/**
    * Opens an SSL connection and installs the trust manager used to check the certificate sent
     * by the server.
     * @param httpsUrl URL of the remote host
     * @param isTrusted when true the host is already known; in both cases the connection is checked with SecurityManager
     * @return HttpsURLConnection the connection else null
     * @throws IOException
     * */     
   public static HttpsURLConnection getConnection(URL httpsUrl, boolean isTrusted) throws IOException {
	   if (Log.DEBUG_MODE){
	 		LOG.trace("https to "+httpsUrl.toString());
	 	}
       
		try {
			HttpsURLConnection https  = (HttpsURLConnection)httpsUrl.openConnection();
			https.setHostnameVerifier(HOSTNAME_VERIFIER);
			https.setRequestMethod("POST");

			if(isTrusted){
	        	/* known host: the server certificate is still verified */
	        	trustedHost(https);
	        }else{
	        	/* verify the server certificate with the SecurityManager */
	        	checkTrustSysavexHosts(https);
	        }
	        
			return  https;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			
			e.printStackTrace();
		}

		 return null;
   }

        
 }
