package org.sysavex.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.sysavex.adaptation.AdaptationManager;
import org.sysavex.adaptation.AdaptationManagerImpl;
import org.sysavex.broker.common.BrokerManager;
import org.sysavex.broker.common.BrokerManagerImpl;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.exchange.ExchangeManager;
import org.sysavex.exchange.ExchangeManagerImpl;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.FileManagerImpl;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.partnership.PersistencyStorage;
import org.sysavex.partnership.data.PartnershipManagerImpl;
import org.sysavex.pim.PimManager;
import org.sysavex.pim.PimManagerImpl;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.security.Certificate;
import org.sysavex.security.SysavexSecurityException;
import org.sysavex.security.SecurityInterface;
import org.sysavex.utils.IContext;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This class is in charge to start and init every
 * the sysavex platform.
 * 
 * syntax for the configuration file is
 * 
 * ProxyURL=localhost:5500 RepositoryURL=RemoteRepository BrokerURL=tcp://localhost:61616
 * DiscoScope = SDP_SCOPE_NET_LOCAL NamingScope = SDP_SCOPE_NET 
 * 
 * 
 */
public final class SysavexInit implements Sysavex {

	/**
	 * The Log object
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(SysavexInit.class.getName());

	/**
	 * Default file paths.
	 */
	public static String DEFAULT_PROPERY_CONF_FILE="res/sysavex.properties";
	/**
	 * Both defaults are relative paths, so they resolve against the process working directory, not
	 * the install location.
	 */
	public static String DEFAULT_IBICCOP_CA_CERT_FILE="res/ibicoopcacert.crt";

	
	/** URL of the configuration file */
	private static URL propConfFileURL=null;
	/**
	 * Static like propConfFileURL, so it outlives terminate(). Once the default certificate has
	 * loaded, this holds that file's URL and later loads reuse it.
	 */
	private static URL certCAURL=null;

	/**
	 * Key for proxy URL in the configuration file
	 */
	public static final String PROXY_URL = "ProxyURL";

	/**
	 * Key for remote repository URL in the configuration file
	 */
	public static final String REPOSITORY_URL = "RepositoryURL";

	/**
	 * Key for broker URL in the configuration file
	 */
	public static final String BROKER_URL = "BrokerURL";

	/**
	 * Key for discover scope in the configuration file
	 */
	public static final String DISCO_SCOPE = "DiscoScope";

	/**
	 * Key for naming scope in the configuration file
	 */
	public static final String NAMING_SCOPE = "NamingScope";

	/**
	 * Key for debug flag in the configuration file
	 */
	public static final String DEBUG_FLAG = "Debug";

	

	//instance of the sysavex init
	private static SysavexInit instance=null;
	
	//proxy URL
	private String proxyURL;
	//remote repository URL
	private String repositoryURL;
	//broker URL
	private String brokerURL;
	
	//scope of local discovery
	private int discoveryScope;
	
	//scope for the naming manager
	private int namingScope;
	
	//String that stores Device ID in the system
	private String deviceID=null;
	
	//true once the platform is started
	private boolean isStarted;
	
	
	/**
	 * Set the URL of the authority certificate.
	 * This have to been done before starting Sysavex.
	 * 
	 * @param certURL URL of the authority certificate
	 * @return true if the URL seem correct false otherwise
	 */
	public boolean setCACertURL(URL certURL){
		// The CA root can only be changed before start(). A running platform keeps the root it
		// started with.
		if (this.isStarted){
			LOG.error("Unable to load the CA Certificate");
			return false;
		}
		
		certCAURL=certURL;
		
		try{
			// Any failure, including an empty or unreadable certificate, is reported only through
			// the false return.
			loadCertFile();
		}catch(Exception e){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Set the sysavex config property file URL. 
	 * This have to been done before starting Sysavex.
	 * 
	 * @param confFileURL property config file URL
	 * @return true if the URL seem correct false otherwise
	 */
	public boolean setPropConfURL(URL confFileURL){
		
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		// The URL is stored before loading, so a failed load still leaves it set and start() will
		// no longer refuse for lack of a configuration.
		propConfFileURL=confFileURL;
		try{
			loadPropertyFile();
			return true;
		}catch(Exception e){
			LOG.error("Unable to load the property file :"+confFileURL);
			return false;
		}
	}
	
	private synchronized void loadCertFile() throws IOException, SysavexSecurityException{
		//set the security manager info
		SecurityInterface secMgr= org.sysavex.security.SecurityManager.getInstance();
		
		// The keystore lives in the user's home directory, and its details must be given to the
		// security manager before the certificate is imported into it.
		String kspath=System.getProperty("user.home");
		String kspassword="kspassword";
		String ksName="sysavex.ks";
		String kscertifName="sysaVexRootCertificate";
		secMgr.setKeystoreInfo(kspath, ksName, kspassword, kscertifName);
		//Load the CA certificate 
		
		
		String cacertstring="";
		
		Scanner scan;
		if(certCAURL==null){
			File cacertfile=new File(DEFAULT_IBICCOP_CA_CERT_FILE);
			scan = new Scanner(cacertfile,"UTF-8");
			// The "\\A" delimiter makes next() return the whole stream as one token. An empty file
			// throws instead of returning "".
			scan.useDelimiter("\\A");
			cacertstring=scan.next();
			certCAURL=cacertfile.toURL();
		}else{
			scan = new Scanner(certCAURL.openStream(),"UTF-8");
			scan.useDelimiter("\\A");
			cacertstring=scan.next();
		}
		
		Certificate cacert=secMgr.importCertificate(cacertstring);
		secMgr.addRootCertificate(cacert);
	}

	private synchronized void loadPropertyFile() throws FileNotFoundException, IOException{
		Properties confFile=new Properties();
		
		if(propConfFileURL==null){
			// The URL is recorded before load(), so getInstance() must clear it again when the
			// default file is missing.
			propConfFileURL = new File(DEFAULT_PROPERY_CONF_FILE).toURL();
			confFile.load(new FileInputStream(DEFAULT_PROPERY_CONF_FILE));
		}else{
			confFile.load(propConfFileURL.openStream());
		}
		
		this.proxyURL=confFile.getProperty(PROXY_URL);
		this.repositoryURL=confFile.getProperty(REPOSITORY_URL);
		this.brokerURL=confFile.getProperty(BROKER_URL);
		// DiscoScope and NamingScope must both be present. A missing key throws here, leaving the
		// three URLs from this file already assigned but the scopes unchanged. Debug may be left
		// out, and only the exact string "TRUE" enables debug.
		Log.DEBUG_MODE="TRUE".equals(confFile.getProperty(DEBUG_FLAG));
		discoveryScope=resolveScope(confFile.getProperty(DISCO_SCOPE));
		namingScope=resolveScope(confFile.getProperty(NAMING_SCOPE));
		
	}
	
	/**
	 * private constructor
	 */
	private SysavexInit(){;
	}
	
	/**
	 * Get the sysavex instance
	 * 
	 * @return the Sysavex instance
	 */
	public static synchronized SysavexInit getInstance(){
		// Only the first call reads the default files. A failure is logged, and start() then
		// refuses until setPropConfURL() succeeds.
		if(instance==null){
			instance=new SysavexInit();
			try{
				instance.loadPropertyFile();
			}catch(Exception e){
				LOG.warn("Unable to load default property file");
				propConfFileURL=null;
			}
			try{
				instance.loadCertFile();
			}catch(Exception e){
				LOG.warn("Unable to load cert file");
				propConfFileURL=null;
			}
			
		}
		return instance;
	}
	
	/**map to a SDP scope value
	 * 
	 * @param scopeStr scope name from the configuration file
	 * @return the scope value, SDP_SCOPE_NET (3) for unknown names
	 */
	private int resolveScope(String scopeStr){
		// Unknown names fall back to 3, the same as SDP_SCOPE_NET. A null name throws.
		if (scopeStr.equals("SDP_SCOPE_NET_LOCAL")){
			return 1;
		}
		if (scopeStr.equals("SDP_SCOPE_NET_REMOTE")){
			return 2;
		}
		if (scopeStr.equals("SDP_SCOPE_NET")){
			return 3;
		}
		if (scopeStr.equals("SDP_SCOPE_LOCAL")){
			return 4;
		}
		if (scopeStr.equals("SDP_SCOPE_ALL")){
			return 7;
		}
		return 3;
	}

	/**
	 * Start the platform
	 * 
	 * This method have to be called once.
	 * Before calling that method a valid configuration file has to 
	 * be set using the method setPropConfURL()
	 * 
	 * 
	 * @param args 1st string is login/username 2nd is password 3rd string is deviceID
	 * @return true if the platform starts correctly false otherwise
	 */
	public boolean start(Object[] args){
		if (isStarted){
			if(Log.DEBUG_MODE){
				LOG.warn("Sysavex already started");
			}
			return false;
		}
		
		if(propConfFileURL==null){
			if(Log.DEBUG_MODE){
				LOG.error("Load a valid configuration file");
			}
			return false;
		}
		
		// Each argument is cast to String, so a non-String login, password or device ID throws
		// ClassCastException instead of returning false.
		if (args.length < 2){
			if(Log.DEBUG_MODE){
				LOG.error("Provides username and password");
			}
			return false;
		}
		
		//parse the arguments
		String login = (String)args[0];
		String password = (String)args[1];
		// A third argument that is null still ends up as the default "XXX" below.
		if (args.length > 2)
			this.deviceID = (String)args[2];
		
		//default device id
		if (deviceID == null)
			deviceID = "XXX";
		
		/**
		 * Init platform parameters
		 */
		IContext.init();
		
		//setup authentication manager
		AuthenticationManager.getInstance().setUseCertificate(false); //no certificate
		AuthenticationManager.getInstance().setUserLogin(login);
		AuthenticationManager.getInstance().setUserPassword(password);
		
		// setup Persistency
		String directory=System.getProperty("user.home");
		PersistencyStorage.setDatabaseDirectory(directory);
		
		DiscoveryManagerImpl.setDefaultRemoteRepository(this.repositoryURL);
		DiscoveryManagerImpl.setDefaultScopeMode(this.discoveryScope);
		CommunicationManagerImpl.setDefaultProxyAddress(this.proxyURL);
		NamingManagerImpl.setDefaultScopeMode(this.namingScope);
		
		// The broker shares the proxy address with the communication manager.
		BrokerManagerImpl.setDefaultBrokerAddress(this.brokerURL);
		BrokerManagerImpl.setDefaultProxyAddress(this.proxyURL);
		BrokerManagerImpl.setDefaultDeviceID(deviceID);
		
		// Set last, so a throw during setup leaves the platform not started and start() can be
		// retried.
		isStarted=true;
		
		return true;
		
	}
	
	/**
	 * terminate the Sysavex platform.
	 * 
	 * Once ibicooop is started it cannot stared again.
	 * If an sysavex have to been started a new one will been created
	 * using getInstance();
	 * 
	 * 
	 */
	public void terminate(){
		
		if (!isStarted)
			return;
		
		// Cleared first so the getters stop handing out managers while they are being torn down.
		isStarted=false;
		try{
			FileManagerImpl.terminateInstance();
			ExchangeManagerImpl.terminateInstance();
			PartnershipManagerImpl.terminateInstance();
			AdaptationManagerImpl.terminateInstance();
			AuthenticationManager.terminateInstance();
			BrokerManagerImpl.terminateInstance();
			CommunicationManagerImpl.terminateInstance();
			NamingManagerImpl.terminateInstane();
			DiscoveryManagerImpl.terminateInstance();
			NetInfoManagerImpl.terminateInstance();
			
			org.sysavex.security.SecurityManager.terminateInstace();
			
		}catch(Exception e){
			LOG.error("Could not stop sysavex managers properly");
			e.printStackTrace();
			// Any failure while tearing down a manager ends the whole JVM with status -1.
			System.exit(-1);
		}
		
		
		// Dropping the singleton makes the next getInstance() build a fresh object and reload the
		// default files. Static URLs set earlier are kept.
		instance=null;
		isStarted=false;
		
	}

	/**
	 * Check if sysavex is started.
	 * 
	 * Manager reference should not be used if the platform is not
	 * started. 
	 * 
	 * @return true if the platform is started false otherwise
	 */
	public boolean isStarted(){
		return this.isStarted;
	}

	/**
	 * Get the discovery manager
	 * @return the discovery manager, null if the platform is not started
	 */
	public DiscoveryManager getDiscoveryManager() {
		if (this.isStarted)
			return DiscoveryManagerImpl.getInstance();
		
		return null;
	}

	public NamingManager getNamingManager() {
		if (this.isStarted)
			return NamingManagerImpl.getInstance();
		
		return null;
	}

	public SecurityInterface getSecurityManager() {
		if (this.isStarted)
			return org.sysavex.security.SecurityManager.getInstance();
		
		return null;
	}

	public AuthenticationInterface getAuthenticationManager() {
		if (this.isStarted)
			return AuthenticationManager.getInstance();
		
		return null;
	}

	public CommunicationManager getCommunicationManager() {
		if (this.isStarted)
			try{
				return CommunicationManagerImpl.getInstance();
			}catch(RuntimeFailureException e){
				return null;
			}
		
		return null;
	}

	public PartnershipManager getPartnershipManager() {
		if (this.isStarted)
			return PartnershipManagerImpl.getInstance();
		
		return null;
	}

	public NetInfoManager getNetInfoManager() {
		if (this.isStarted)
			return NetInfoManagerImpl.getInstance();
		
		return null;
	}

	public BrokerManager getBrokerManager(String brokerName) {
		// The broker is built on the shared file manager, which is non-null here because the
		// platform is started.
		if (this.isStarted)
			return BrokerManagerImpl.getInstance(getFileManager(), brokerName);
		
		return null;
	}

	public FileManager getFileManager() {
		if (this.isStarted)
			return FileManagerImpl.getInstance();
			
		
		return null;
	}

	public ExchangeManager getExchangeManager() {
		if (this.isStarted)
			return ExchangeManagerImpl.getInstance(getFileManager());
			
		
		return null;
	}

	public AdaptationManager getAdaptationManager() {
		if (this.isStarted)
			return AdaptationManagerImpl.getInstance();
			
		
		return null;
	}
	
	public PimManager getPimManager() {
		if (this.isStarted)
			return PimManagerImpl.getInstance();
			
		
		return null;
	}

	public String getProxyURL() {
		return proxyURL;
	}

	/**
	 * Values set here replace those read from the configuration file and are only applied when
	 * start() runs.
	 */
	public boolean setProxyURL(String proxyURL) {
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		this.proxyURL = proxyURL;
		return true;
}

	public String getRepositoryURL() {
		return repositoryURL;
	}

	public boolean setRepositoryURL(String repositoryURL) {
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		this.repositoryURL = repositoryURL;
		return true;
	}

	public String getBrokerURL() {
		return brokerURL;
	}

	public boolean setBrokerURL(String brokerURL) {
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		this.brokerURL = brokerURL;
		return true;
	}

	public int getDiscoveryScope() {
		return discoveryScope;
	}

	public boolean setDiscoveryScope(int discoveryScope) {
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		this.discoveryScope = discoveryScope;
		return true;
	}

	public int getNamingScope() {
		return namingScope;
	}

	public boolean setNamingScope(int namingScope) {
		if(this.isStarted){
			LOG.error("Sysavex is stared in order to load a new configuration Ibiccop have to be stopped");
			return false;
		}
		
		this.namingScope = namingScope;
		return true;
	}


}
