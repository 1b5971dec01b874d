package org.sysavex.init;

import java.net.URL;

import org.sysavex.adaptation.AdaptationManager;
import org.sysavex.broker.common.BrokerManager;
import org.sysavex.communication.auth.AuthenticationInterface;
import org.sysavex.communication.common.CommunicationManager;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.exchange.ExchangeManager;
import org.sysavex.filemanager.FileManager;
import org.sysavex.partnership.PartnershipManager;
import org.sysavex.pim.PimManager;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.security.SecurityInterface;

/**
 * Entry point of the Sysavex platform: configuration, start and stop, and access to the managers.
 * The manager getters return null while the platform is not started.
 */
public interface Sysavex {

	/**
	 * Set the URL of the authority certificate, before starting the platform.
	 * @param certURL URL of the authority certificate
	 * @return true if the certificate was loaded, false otherwise
	 */
	public boolean setCACertURL(URL certURL);

	/**
	 * Set the URL of the configuration property file, before starting the platform.
	 * @param confFileURL property config file URL
	 * @return true if the file was loaded, false otherwise
	 */
	public boolean setPropConfURL(URL confFileURL);

	/**
	 * Start the platform.
	 * @param args login, password and optionally the device ID
	 * @return true if the platform started, false otherwise
	 */
	public boolean start(Object[] args);

	/**
	 * Terminate the platform.
	 */
	public void terminate();

	/**
	 * Check if the platform is started.
	 * @return true if the platform is started
	 */
	public boolean isStarted();

	/**
	 * Get the discovery manager.
	 * @return the discovery manager, null if the platform is not started
	 */
	public DiscoveryManager getDiscoveryManager();

	/**
	 * Get the naming manager.
	 * @return the naming manager, null if the platform is not started
	 */
	public NamingManager getNamingManager();

	/**
	 * Get the security manager.
	 * @return the security manager, null if the platform is not started
	 */
	public SecurityInterface getSecurityManager();

	/**
	 * Get the authentication manager.
	 * @return the authentication manager, null if the platform is not started
	 */
	public AuthenticationInterface getAuthenticationManager();

	/**
	 * Get the communication manager.
	 * @return the communication manager, null if the platform is not started
	 */
	public CommunicationManager getCommunicationManager();

	/**
	 * Get the partnership manager.
	 * @return the partnership manager, null if the platform is not started
	 */
	public PartnershipManager getPartnershipManager();

	/**
	 * Get the network information manager.
	 * @return the network information manager, null if the platform is not started
	 */
	public NetInfoManager getNetInfoManager();

	/**
	 * Get a broker manager.
	 * @param brokerName name of the broker
	 * @return the broker manager, null if the platform is not started
	 */
	public BrokerManager getBrokerManager(String brokerName);

	/**
	 * Get the file manager.
	 * @return the file manager, null if the platform is not started
	 */
	public FileManager getFileManager();

	/**
	 * Get the exchange manager.
	 * @return the exchange manager, null if the platform is not started
	 */
	public ExchangeManager getExchangeManager();

	/**
	 * Get the adaptation manager.
	 * @return the adaptation manager, null if the platform is not started
	 */
	public AdaptationManager getAdaptationManager();

	/**
	 * Get the PIM manager.
	 * @return the PIM manager, null if the platform is not started
	 */
	public PimManager getPimManager();

	/**
	 * Get the proxy URL.
	 * @return the proxy URL
	 */
	public String getProxyURL();

	/**
	 * Set the proxy URL, before starting the platform.
	 * @param proxyURL the proxy URL
	 * @return true if the value was set, false if the platform is started
	 */
	public boolean setProxyURL(String proxyURL);

	/**
	 * Get the remote repository URL.
	 * @return the remote repository URL
	 */
	public String getRepositoryURL();

	/**
	 * Set the remote repository URL, before starting the platform.
	 * @param repositoryURL the remote repository URL
	 * @return true if the value was set, false if the platform is started
	 */
	public boolean setRepositoryURL(String repositoryURL);

	/**
	 * Get the broker URL.
	 * @return the broker URL
	 */
	public String getBrokerURL();

	/**
	 * Set the broker URL, before starting the platform.
	 * @param brokerURL the broker URL
	 * @return true if the value was set, false if the platform is started
	 */
	public boolean setBrokerURL(String brokerURL);

	/**
	 * Get the discovery scope.
	 * @return the discovery scope
	 */
	public int getDiscoveryScope();

	/**
	 * Set the discovery scope, before starting the platform.
	 * @param discoveryScope the discovery scope
	 * @return true if the value was set, false if the platform is started
	 */
	public boolean setDiscoveryScope(int discoveryScope);

	/**
	 * Get the naming scope.
	 * @return the naming scope
	 */
	public int getNamingScope();

	/**
	 * Set the naming scope, before starting the platform.
	 * @param namingScope the naming scope
	 * @return true if the value was set, false if the platform is started
	 */
	public boolean setNamingScope(int namingScope);

}
