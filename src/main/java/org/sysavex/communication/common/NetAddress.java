package org.sysavex.communication.common;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.netinfo.NetAddressInfo;
import org.sysavex.communication.netinfo.NetAddressInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

/**
 * Implements network address interface. Provides general services for plugins retrieving of network interfaces.
 */
public class NetAddress implements NetAddressInterface {

  private final static IbiLoggerInterface LOG = Log.getLog(NetAddress.class.getName());
  // keep broadcast address information to avoid costly unicast/broadcast discovery for specific calling host
  private Hashtable broadcastMap = new Hashtable();
  private final static int SLEEP_STEP_MS = 10;
  private final static int BUFFER_SIZE = 100;
  /**
   * -2 is 0xFFFFFFFE, a /31 mask. Shifting left and clearing bit 0 walks /31, /30 … /1, which is
   * 31 candidates, until the mask becomes 0.
   */
  private final static int NETMASK_START = -2;
  /**
   * Total wait in ms. Each poll adds 10, so there are at most 200 polls.
   */
  private final static int MAX_BROADCAST_LOOP = 2000;

  @Override
  public String convertToString(int ipaddr) {
    final int shift24 = 24;
    final int shift16 = 16;
    final int shift8 = 8;
    final int mask = 255;

    return "" + ((ipaddr >> shift24) & mask) + "." + ((ipaddr >> shift16) & mask) + "."
            + ((ipaddr >> shift8) & mask) + "." + (ipaddr & mask);
  }

  @Override
  public int convertToInt(String addr) {

    int res = 0;
    final int octetBase = 256;
    final int lastOctetIndex = 3;
    try {
      String[] addrArray = StringUtils.getStringArray(addr, ".");
      // Each octet is reduced modulo 256, so "300" counts as 44. Parts after the fourth are
      // ignored. Fewer than four parts or a non-number gives 0.
      int value = Integer.parseInt(addrArray[0]) % octetBase;
      // The first octet overflows int on purpose: 192*256^3 wraps to a negative int with the
      // intended bit pattern.
      res += (value * octetBase * octetBase * octetBase);
      value = Integer.parseInt(addrArray[1]) % octetBase;
      res += (value * octetBase * octetBase);
      value = Integer.parseInt(addrArray[2]) % octetBase;
      res += (value * octetBase);
      value = Integer.parseInt(addrArray[lastOctetIndex]) % octetBase;
      res += value;
    } catch (Exception e) {
      if (Log.DEBUG_MODE) {
        LOG.warn("failed to convert IP string " + addr);
      }
      res = 0;
    }
    return res;
  }

  @Override
  public Vector getIpAdresses() {
    if (Log.DEBUG_MODE) {
      LOG.debug("Retrieve local IP addresses");
    }
    Vector res = new Vector();
    NetworkInterface ni;
    Enumeration address, netIfs = null;
    try {
      netIfs = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      if (Log.DEBUG_MODE) {
        LOG.error(e.toString());
      }
      return res;
    }
    while (netIfs.hasMoreElements()) {
      ni = (NetworkInterface) netIfs.nextElement();
      address = ni.getInetAddresses();
      while (address.hasMoreElements()) {
        InetAddress addr = (InetAddress) address.nextElement();
        // Addresses containing ':' are IPv6 and are skipped.
        if (!addr.isLoopbackAddress() && (addr.getHostAddress().indexOf(":") < 0)) {
          NetAddressInfo newif = new NetAddressInfo();
          newif.setName(ni.getName());
          newif.setIpaddr(addr.getHostAddress());
          res.add(newif);
        }

      }
    }
    return res;
  }

  @Override
  public void activateNetworkInterface() {
    // nothing to do
  }

  /**
   * Retrieves the broadcast address for the specified local IP.
   *
   * @param ipaddr a IP address like "192.168.0.23"
   * @return the broadcast address over this local IP base like "192.168.0.255",
   * or null if no broadcast address can be retrieved for this destination
   */
  @Override
  public String getBroadcastAddress(String ipaddr) {
    // test cache
    if (broadcastMap.containsKey(ipaddr)) {
      if (Log.DEBUG_MODE) {
        LOG.trace("broadcast address for " + ipaddr + " already discovered : " + (String) broadcastMap.get(ipaddr));
      }
      return (String) broadcastMap.get(ipaddr);
    }
    // no knowledge, start a finder thread
    if (Log.DEBUG_MODE) {
      LOG.trace("broadcast address for " + ipaddr + " not yet discovered, start finder");
    }
    NetmaskFinder finder = new NetmaskFinder();
    // Each cache miss starts its own finder thread and socket. If the fixed port is already bound,
    // the socket is null and the thread stops at once.
    new Thread(finder).start();
    String res = null;
    int loopTime = 0;
    // wait for solution to be available till MAX_BROADCAST_LOOP
    while ((res == null) && (loopTime < MAX_BROADCAST_LOOP)) {
      try {
        Thread.sleep(SLEEP_STEP_MS);
        loopTime += SLEEP_STEP_MS;
      } catch (InterruptedException e) {
      }
      res = finder.getBroadcastAddress(ipaddr);
    }
    if (Log.DEBUG_MODE) {
      LOG.trace("broadcast addresses received : " + res);
    }
    if ((res != null) && (res.endsWith("255"))) {
      broadcastMap.put(ipaddr, res);
    }
    // Closing the socket makes the blocked receive fail, which ends the finder's loop.
    finder.terminate();
    return res;
  }

  @Override
  public Vector getBroadcastAddresses() {
    NetmaskFinder finder = new NetmaskFinder();
    new Thread(finder).start();
    Vector res = null;
    int loopTime = 0;
    // Wait for all broadcast addresses to be fully discovered
    while ((res == null) && (loopTime < MAX_BROADCAST_LOOP)) {
      try {
        Thread.sleep(SLEEP_STEP_MS);
        loopTime += SLEEP_STEP_MS;
      } catch (InterruptedException e) {
      }
      // Non-null as soon as the finder reads, even if it is empty.
      res = finder.getBroadcastAddresses();
    }
    if (Log.DEBUG_MODE) {
      LOG.trace("broadcast addresses received : " + res);
    }
    finder.terminate();
    return res;
  }

  @Override
  public String getNetmask(String localAddr) {
    if (Log.DEBUG_MODE) {
      LOG.error("getNetmask not implemented yet");
    }
    return null;
  }

  /**
   * Thread class. Scan the network for the current host subnet by sending on every candidate
   * broadcast address and listening for the packets that come back.
   */
  public class NetmaskFinder implements Runnable {

    private DatagramSocket bdc;
    private boolean bdoRead;
    private byte[] buffer;
    private int port;
    private Vector bcastaddrs;

    public NetmaskFinder() {
      this.bdoRead = false;
      this.buffer = new byte[BUFFER_SIZE];
      // Probes are sent to and received on this same port, so every probe that reaches this host's
      // socket is read back.
      this.port = 8195;
      this.bcastaddrs = new Vector();
    }

    public void terminate() {
      if (Log.DEBUG_MODE) {
        LOG.trace("close broadcast socket");
      }
      this.bdoRead = false;
      if (this.bdc != null) {
        this.bdc.close();
      }
    }

    /**
     *
     * @param ipaddr a private IP address like 192.168.23.24
     * @return the broadcast address for this ip range like 192.168.23.255
     */
    public String getBroadcastAddress(String ipaddr) {
      // Null until run() has set bdoRead.
      if (!this.bdoRead) {
        return null;
      }
      if (broadcastMap.contains(ipaddr)) {
        return (String) broadcastMap.get(ipaddr);
      }

      if (Log.DEBUG_MODE) {
        LOG.trace("find broadcast address for ip address " + ipaddr);
      }

      int ip = convertToInt(ipaddr);
      String bcastaddr;
      int bcast, nmask;
      // Seek for first valid broadcast address
      for (nmask = NETMASK_START; nmask != 0; nmask = ((nmask << 1) & ~1)) {
        bcast = (ip & nmask) | ~(nmask);
        bcastaddr = convertToString(bcast);
        // Send on each possible broadcast address
        this.sendMessage(bcastaddr);
      }
      try {
        // Gives the probes 20 ms to come back before the replies are inspected.
        Thread.sleep(20);
      } catch (InterruptedException ex) {
      }

      // find the first value that call us back
      String str;
      for (int x = 0; x < bcastaddrs.size(); x++) {
        str = (String) bcastaddrs.elementAt(x);
        // Each probe's payload is its own destination address, so a received string names a
        // broadcast address that reached this socket. Replies are taken in arrival order.
        if (str.endsWith("255")) {
          broadcastMap.put(ipaddr, str);
          return str;
        }
      }
      // Returned when no reply ending in "255" arrived in time.
      return "255.255.255.255";
    }

    @Override
    public void run() {
      Thread.currentThread().setName("NetAddress_NetmaskFinder");
      // The socket is opened before bdoRead is set, so callers that wait for bdoRead can send on
      // it. bdoRead stays false when the socket could not be opened.
      this.startBroadcastSocket(this.port);
      this.bdoRead = this.bdc != null;
      while (this.bdoRead) {
        byte[] buf = this.getDataFromBroadcastConnection();
        if (buf != null) {
          String strreceived = new String(buf);
          this.bcastaddrs.addElement(strreceived);
        } else {
          if (Log.DEBUG_MODE) {
            LOG.error("error in thread loop");
          }
          this.bdoRead = false;
        }
      }
    }

    private byte[] getDataFromBroadcastConnection() {
      DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);
      try {
        if (this.bdc == null) {
          if (Log.DEBUG_MODE) {
            LOG.error("error as no broadcast socket in finder");
          }
          return null;
        }
        this.bdc.receive(incomingPacket);
        // Copies exactly the received length, because the receive buffer is reused by the next
        // packet.
        byte[] buf = new byte[incomingPacket.getLength()];
        byte[] src = incomingPacket.getData();
        System.arraycopy(src, 0, buf, 0, incomingPacket.getLength());
        return buf;
      } catch (IOException ex) {
        if (Log.DEBUG_MODE) {
          LOG.error("error receiving in finder");
        }
        return null;
      }
    }

    private boolean sendMessage(String bcastAddr) {
      String dataStr = bcastAddr;
      try {
        InetAddress address = InetAddress.getByName(bcastAddr);
        DatagramPacket theOutput =
                new DatagramPacket(dataStr.getBytes("UTF-8"), dataStr.getBytes("UTF-8").length,
                        address, this.port);
        this.bdc.send(theOutput);
        return true;
      } catch (IOException e) {
        if (Log.DEBUG_MODE) {
          LOG.error("sendMessage : could not send boadcast packet on socket " + e.getMessage());
        }
        return false;
      }
    }

    private Vector getBroadcastAddresses() {
      String bcastaddr, ipaddr;
      Vector localAddresses;
      Vector broadcastAddresses;
      String str;
      String realsolution;
      int ip, nmask, bcast;
      if (!this.bdoRead) {
        return null;
      }

      localAddresses = getLocalAddresses();
      broadcastAddresses = new Vector();
      Enumeration en = localAddresses.elements();
      while (en.hasMoreElements()) {
        ipaddr = (String) en.nextElement();
        if (broadcastMap.contains(ipaddr)) {
          broadcastAddresses.addElement(broadcastMap.get(ipaddr));
          break;
        }
        if (Log.DEBUG_MODE) {
          LOG.trace("find broadcast address for ip address " + ipaddr);
        }
        realsolution = null;
        ip = convertToInt(ipaddr);
        // retrieve the min netmask
        for (nmask = NETMASK_START; nmask != 0; nmask = ((nmask << 1) & ~1)) {
          bcast = (ip & nmask) | ~(nmask);
          bcastaddr = convertToString(bcast);
          if (Log.DEBUG_MODE) {
            LOG.trace(" - using nmask " + convertToString(nmask));
          }
          if (Log.DEBUG_MODE) {
            LOG.trace(" - using bcast " + bcastaddr);
          }
          this.sendMessage(bcastaddr);
        }
        // wait responses
        try {
          Thread.sleep(20);
        } catch (InterruptedException ex) {
        }
        // adds the first valid response
        for (int x = 0; x < bcastaddrs.size(); x++) {
          str = (String) bcastaddrs.elementAt(x);
          if (str != null) {
            if (str.endsWith("255")) {
              realsolution = str;
              broadcastAddresses.addElement(realsolution);
              broadcastMap.put(ipaddr, str);
              if (Log.DEBUG_MODE) {
                LOG.trace("Add broadcast addr " + str + " for host IP addr " + ipaddr);
              }
              break;
            }
          }
        }
        // Replies are cleared so that those for one local address are not matched to the next.
        bcastaddrs = new Vector();
      }
      return broadcastAddresses;
    }

    /**
     * Returns the local ip addresses of the current host using the network interface.
     *
     * @return a vector containing the local ip addresses
     */
    private Vector getLocalAddresses() {

      NetworkInterface iface = null;
      Vector addresses = new Vector();

      try {
        Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
          iface = (NetworkInterface) ifaces.nextElement();
          InetAddress ia = null;
          Enumeration ips = iface.getInetAddresses();
          while (ips.hasMoreElements()) {
            ia = (InetAddress) ips.nextElement();
            // keep non-loopback IPv4 addresses only
            if (!ia.getHostAddress().equals("127.0.0.1") && ia.getHostAddress().indexOf(':') == -1) {
              addresses.add(ia.getHostAddress());
            }
          }

        }
      } catch (SocketException e) {
        if (Log.DEBUG_MODE) {
          LOG.error(e.toString());
        }
      }
      return addresses;
    }

    /**
     * Start a broadcast enabled datagram socket on the specified port in order to receive
     * the packets sent on candidate broadcast addresses.
     *
     * @param port the local port to bind
     * @return the socket's getPort() value, or 0 if the socket could not be opened
     */
    private int startBroadcastSocket(int port) {
      try {
        this.bdc = new java.net.DatagramSocket(port);
        this.bdc.setBroadcast(true);
        return this.bdc.getPort();
      } catch (java.io.IOException ex) {
        if (Log.DEBUG_MODE) {
          LOG.error("finder startBroadcastSocket : BCAST socket already open on this host.");
        }
        this.bdc = null;
        return 0;
      }
    }
  }
}
