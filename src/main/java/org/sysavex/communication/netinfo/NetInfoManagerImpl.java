package org.sysavex.communication.netinfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
    This class serves as singleton to maintain the available network addresses.
    It depends on the platform specific class NetAddress in the communication.common package.
*/
public final class NetInfoManagerImpl extends Thread  implements NetInfoManager{

	/** IbiLogger logging facility */
    private static final IbiLoggerInterface LOG = Log.getLog(NetInfoManagerImpl.class.getName());

    private static final int MAX_LOOP_FAILURES = 3;
    private static final int LOOP_TIMEOUT_SECONDS = 30;
    private static final int MILLIS_PER_SECOND = 1000;

 /** Wating time in seconds between successive scans to detect network changes. */
    private static int threadLoopTimeout =  LOOP_TIMEOUT_SECONDS; // 30 seconds loop

 /** NetInfoManagerImpl is a singleton for the complete application. */
    private static NetInfoManagerImpl singleton = null;

 /** A simple hashtable to register various components which should be informed on changes of the IP address set */
    private Hashtable callbacks;

 /** A vector of NetAddressInfo objects for all known ip addresses, includes name of interface (e.g. eth0) and ip address */
    private Vector currentIpSet;

 /** Reference to the platform specific NetAddress class, detects available network interfaces and addresses */
    private NetAddressInterface netAddresses = null;

 /** Indicator to keep up thread loop */
    private boolean doLoop = true;

    // no public constructor for singleton
    private NetInfoManagerImpl(){
        callbacks = new Hashtable();
        currentIpSet = new Vector();

        try {
            Class netAddressImplRef = Class.forName("org.sysavex.communication.common.NetAddress");
            netAddresses = (NetAddressInterface)netAddressImplRef.newInstance();
            netAddresses.activateNetworkInterface();
        } catch ( InstantiationException e ) {
        	if (Log.DEBUG_MODE){
	        	LOG.fatal("Could not instantiate NetAddress (missing?)");
        	}
            System.exit(-1);
        } catch ( IllegalAccessException e ) {
        	if (Log.DEBUG_MODE){
        		LOG.fatal("Could not load NetAddress class (missing?)");
        	}
            System.exit(-1);
        } catch ( ClassNotFoundException e ) {
        	if (Log.DEBUG_MODE){
        		LOG.fatal("Could not find class NetAddress (missing)");
        	}
            System.exit(-1);
        }
        currentIpSet = netAddresses.getIpAdresses();
    }

    /**
     Return the one and only singleton  instance of this class. 
     At each instantiation we start the thread to scan the present network interfaces and addresses.
     @return The NetInfoManagerImpl instance.
     */
    public static synchronized NetInfoManager getInstance() {
         if (singleton == null) {
             singleton = new NetInfoManagerImpl();
             singleton.start(); // start instance of itself as a thread for regular updates
         }
         return singleton;
     }
    
    
    /** 
     * Stop the scanning thread and drop the singleton instance.
     */
    public static synchronized void terminateInstance() {
    	if (singleton==null)
    		return;
          
    	singleton.doLoop=false;
        singleton.interrupt();
        singleton = null;
    }

   
    /**
     Register a callback for network interface change detection.
     The components registering such a callback will be informed on changes in the available IP network addresses.
     The callback is immediately informed of all currently known interfaces.
     @param callback A callback component that should be notified on changes.
     @param id Callback name, used as registration key.
     */
    public void registerCallback(NetInfoCallback callback, String id){
    	synchronized (currentIpSet){
    		callbacks.put(id, callback);
    		// report all known active interfaces to the newly added callback
	    	for (int y = 0; y < currentIpSet.size(); y++){
	        	NetAddressInfo tmpCurrent = (NetAddressInfo) currentIpSet.elementAt(y);
	        	callback.interfaceUp(tmpCurrent.getName(), tmpCurrent.getIpaddr());
	        }
    	}
    }

    
    
 
    /**
     Unregister given callback by its id.
     @param id Callback name, used as registration key.
     */
    public void unregisterCallback(String id) {
    	synchronized (currentIpSet){
    		callbacks.remove(id);
    	}
    }


    /**
     Reconnect network connectivity via a suitable interface.
     */
    public void activateConnectivity() {
        netAddresses.activateNetworkInterface();
    }
 
        
    /** 
     Return a Vector of the network addresses we currently see.
     @return A Vector holding the currently available network addresses (IP addresses).
     */
    public Vector getNetworkAdresses() {
        Vector res = new Vector();

        synchronized(currentIpSet){
           for (int y = 0; y < currentIpSet.size(); y++) {
                NetAddressInfo tmpCurrent = (NetAddressInfo) currentIpSet.elementAt(y);
                String newStr = new String(tmpCurrent.getIpaddr());
                res.addElement(newStr);
            }
        }

        return res;
    }


    
    /**
     Determine the broadcast address to be used on the given interface.
     @param ipAddr The IP address of the interface to be used.
     @return The boradcast address of the interface.
     */
    public String getBroadcastAddress(final String ipAddr){

       return netAddresses.getBroadcastAddress(ipAddr);

    }


    
    /** 
     Determine the broadcast addresses of all available interfaces.
     @return A Vector of the broadcast addresses.
     */
    public Vector getBroadcastAddresses() {

    	return netAddresses.getBroadcastAddresses();
    }



    //*************************************************************************
    //* getnetmask                                                            *
    //*************************************************************************
    /**
     Return the network mask to be used for the network to which the given address applies.
     @param   localAddr Local address to determine the subnet mask.
     @return  Subnet mask applying to given address, e.g. 255.255.255.0 for class C etc.
     */
    public String getNetmask(final String localAddr){

        return netAddresses.getNetmask(localAddr);
    }




    
    //*************************************************************************
    //* run                                                                   *
    //*************************************************************************
    /**
     * Thread which runs in background and updates the known network interfaces and associate IP addresses.
     */
    public void run()
    {
        // wait and then keep scanning
        Vector newIpVector = null;
        int failureNumber = 0;
        while (doLoop) {
            try {
                sleep(threadLoopTimeout*MILLIS_PER_SECOND);

                newIpVector = netAddresses.getIpAdresses();
                synchronized(currentIpSet){
                   checkChange(currentIpSet, newIpVector);
                   checkDown(currentIpSet, newIpVector);
                   checkUp(currentIpSet, newIpVector);
                   failureNumber = 0;
                }
            }catch(InterruptedException e){
            	// we handle interrupts when we need to terminate it
            }catch(Exception e){
            	// could be any exception; give up after repeated failures
            	if (++failureNumber >= MAX_LOOP_FAILURES){
            		// this will terminate after 3 failures
            		if (Log.DEBUG_MODE){
                		LOG.error("NetInfoManager thread exception, terminate");
            		}
            		this.doLoop = false;
               
            	}
            }

        }
    }



    //*************************************************************************
    //* checkChange                                                           *
    //*************************************************************************
    /**
     Compare the the current information to the new information and inform of changes.
     @param currentSet Set with know network addresses. 
     @param newSet Set with new network addresses. 
     */
    private void checkChange(final Vector currentSet, final Vector newSet){

       // check to see if we have a IP change
       for (int x = 0; x < currentSet.size(); x++){
          NetAddressInfo tmpCurrent = (NetAddressInfo)currentSet.elementAt(x);
          for (int y = 0; y < newSet.size(); y++){
             NetAddressInfo tmpNew = (NetAddressInfo)newSet.elementAt(y);
             if (tmpCurrent.getName().equals(tmpNew.getName())) {
                 if (! tmpCurrent.getIpaddr().equals(tmpNew.getIpaddr())) {
                	 tmpCurrent.setIpaddr(tmpNew.getIpaddr());
                     callbackChange(tmpNew.getName(), tmpNew.getIpaddr());

                 } // if name same then check for IP same
             } // search for existing names in the new set
          } // loop through all new addresses
       } // loop through all existing IP's

   } // end checkchange



   //*************************************************************************
   //* checkUp                                                               *
   //*************************************************************************
    /**
     Compare the old information to the new and inform of networks up.
     @param  currentSet Set with know network addresses. 
     @param  newSet Set with new network addresses. 
     */
  private void checkUp(Vector currentSet, Vector newSet) {

       // check for interfaces that were not known before
       for (int x = 0; x < newSet.size(); x++) {
          NetAddressInfo tmpNew = (NetAddressInfo)newSet.elementAt(x);
          boolean          found  = false;
          for (int y = 0; y < currentSet.size(); y++) {
             NetAddressInfo tmpCurrent = (NetAddressInfo)currentSet.elementAt(y);
             if (tmpCurrent.getName().equals(tmpNew.getName())) {
                found = true;
             }
          }
          if (! found) {
             currentSet.addElement(tmpNew);
             callbackUp(tmpNew.getName(), tmpNew.getIpaddr());
          }
       }
   } // end checkup


   //*************************************************************************
   //* checkDown                                                             *
   //*************************************************************************
   /**
    Compare the old information to the new and inform of networks that have gone. 
    @param currentSet List of previously known network addresses. 
    @param newSet New list of network addresses detected. 
    */
   private void checkDown(final Vector currentSet, final Vector newSet){

       // check for interfaces that have disappeared
       for (int x = 0; x < currentSet.size(); x++) {
          NetAddressInfo tmpCurrent = (NetAddressInfo)currentSet.elementAt(x);
          boolean          found  = false;
          for (int y = 0; y < newSet.size(); y++) {
             NetAddressInfo tmpNew = (NetAddressInfo)newSet.elementAt(y);
             if (tmpCurrent.getName().equals(tmpNew.getName())) {
                found = true;
             }
          }
          if (! found) {
             currentSet.removeElementAt(x);
             --x;
             callbackDown(tmpCurrent.getName());
          }
       }
      } // end of checkdown


    //*************************************************************************
    //* callbackChange                                                        *
    //*************************************************************************
    /**
     Inform all registered components by their callback methods of the change.
     @param name Name of interface (e.g. eth0).
     @param ipaddr The new IP address which changed. 
     */
    private void callbackChange(final String name, final String ipaddr){
       Enumeration   keysEnum    = callbacks.keys();
       String        key         = null;
       NetInfoCallback tmpCallback = null;

       while (keysEnum.hasMoreElements()) {
           key         = (String)keysEnum.nextElement();
           tmpCallback = (NetInfoCallback)callbacks.get(key);
          if (tmpCallback != null){
        	  if (Log.DEBUG_MODE){
        		  LOG.trace(" - netinfo callback change for "+key);
        	  }
             tmpCallback.interfaceChange(name, ipaddr);
          }
       }
    } // end callbackchange


  //*************************************************************************
  //* callbackUp                                                            *
  //*************************************************************************
    /**
     * Called when a new network interface comes up.
     * @param name Name of interface (e.g. eth0).
     * @param ipaddr The new IP address being active.
     */
    private void callbackUp(final String name, final String ipaddr) {
       Enumeration   keysEnum    = callbacks.keys();
       String        key         = null;
       NetInfoCallback tmpCallback = null;

       while (keysEnum.hasMoreElements()) {
           key         = (String)keysEnum.nextElement();
           tmpCallback = (NetInfoCallback)callbacks.get(key);
          if (tmpCallback != null){
        	  if (Log.DEBUG_MODE){
            	  LOG.trace(" - netinfo up change for "+key);
        	  }
             tmpCallback.interfaceUp(name, ipaddr);
          }
       }
   } // end Callbackup

      
  //*************************************************************************
  //* callbackDown                                                          *
  //*************************************************************************
  /**
   Called when a network interface goes down.
   Inform all registered components by their callback methods of interfaces going down. 
   @param name Name of the interface (e.g. eth0).
   */
    private void callbackDown(final String name) {
       Enumeration   keysEnum    = callbacks.keys();
       String        key         = null;
       NetInfoCallback tmpCallback = null;

       while (keysEnum.hasMoreElements()) {
           key         = (String)keysEnum.nextElement();
           tmpCallback = (NetInfoCallback)callbacks.get(key);
          if (tmpCallback != null){
        	  if (Log.DEBUG_MODE){
            	  LOG.trace(" - netinfo callback down for "+key);
        	  }
             tmpCallback.interfaceDown(name);
          }
       }
  } // end of callbackdown


  
}  // end class
