package org.sysavex.communication.common;

public class CommunicationOptions {
  private boolean keepMessages = false; // if not set, one way connection
										// simulates a 2-way connection
										// this has no impact on the server side
  private boolean forceNewTunnel = false; // if set and connecting to a proxy,
										   // forces to create a new proxy
										   // tunnel, and not reuse an existing
										   // one
  private boolean selectClientConnection = false; // In proxy communication,
												   // client already has socket
												   // with proxy and wants to
												   // select one

  private boolean isReliable = false;
  private boolean isAuthenticated = false;
  private int maxReconnectionAttempts = 0;
  private int maxCommTimeoutSeconds = 60;
  /**
   * Default is socket then proxy, {1, 3}. The getter and the setter hand over this same object, so
   * changing the returned mode changes these options.
   */
  CommunicationMode communicationMode = new CommunicationMode(new int[]{CommunicationConstants.MODE_SOCKET, CommunicationConstants.MODE_PROXY}); //default socket & proxy mode, otherwise setCommunicationMode must be defined
  
  public boolean isSelectClientConnection() {
    return selectClientConnection;
  }

  public void setSelectClientConnection(boolean selectClientConnection) {
    this.selectClientConnection = selectClientConnection;
  }

  public CommunicationOptions() {
  }

  /**
   * Returns a new object built by the copy constructor below, so setter calls on the clone leave
   * the original untouched.
   */
  public Object clone() {
    return new CommunicationOptions(this);
  }

  public CommunicationOptions(CommunicationOptions options) {
    this.forceNewTunnel = options.forceNewTunnel;
    this.isAuthenticated = options.isAuthenticated;
    this.isReliable = options.isReliable;
    this.keepMessages = options.keepMessages;
    this.maxReconnectionAttempts = options.maxReconnectionAttempts;
    this.maxCommTimeoutSeconds = options.maxCommTimeoutSeconds;
    this.selectClientConnection = options.selectClientConnection;
    this.communicationMode = options.communicationMode;
  }

  public void setKeepMessages(boolean keepMessages) {
    this.keepMessages = keepMessages;
  }

  public boolean isKeepMessages() {
    return keepMessages;
  }

  public void setForceNewTunnel(boolean forceNewTunnel) {
    this.forceNewTunnel = forceNewTunnel;
  }

  public boolean isForceNewTunnel() {
    return forceNewTunnel;
  }

  public void setReliable(boolean isReliable) {
    this.isReliable = isReliable;
  }

  public boolean isReliable() {
    return isReliable;
  }
  
  public void setAuthenticated(boolean isAuthenticated) {
    this.isAuthenticated = isAuthenticated;
  }

  public boolean isAuthenticated() {
    return isAuthenticated;
  }

  public void setMaxReconnectionAttempts(int maxReconnectionAttempts) {
    this.maxReconnectionAttempts = maxReconnectionAttempts;
  }

  public int getMaxReconnectionAttempts() {
    return maxReconnectionAttempts;
  }

  public int getMaxCommTimeoutSeconds() {
    return maxCommTimeoutSeconds;
  }

  public void setMaxCommTimeoutSeconds(int maxCommTimeoutSeconds) {
    this.maxCommTimeoutSeconds = maxCommTimeoutSeconds;
  }
  
  public void setCommunicationMode(CommunicationMode cm){
    communicationMode = cm;
  }
  
  public CommunicationMode getCommunicationMode(){
    return communicationMode;
  }
}
