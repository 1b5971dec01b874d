package org.sysavex.communication.common;

import java.util.Hashtable;

import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Keeps track of all/multi cast request sent in order to handle blocking answers requests.
 */
public class PendingRequestTable {

  private final static IbiLoggerInterface LOG = Log.getLog(PendingRequestTable.class.getName());
  /**
   * A sentinel meaning "request sent, no response yet". It is compared by identity.
   */
  private NetworkMessage bogusPacket;
  private Hashtable requestsTable;

  public PendingRequestTable() {
    bogusPacket = new NetworkMessageXml();
    requestsTable = new Hashtable();
  }

  /**
   * Check if specified request id corresponds to a pending request
   * @param msgId Id of the request
   */
  public boolean isPendingRequest(String msgId) {
    return requestsTable.containsKey(msgId);
  }

  /**
   * Keep track of response
   * @param msg response network message
   */
  public void addPendingResponse(NetworkMessage msg) {
    if (Log.DEBUG_MODE)
      LOG.debug(" add response for " + msg.getMsgId());
    synchronized (requestsTable) {
      // A response replaces the sentinel. Responses for ids never marked pending are stored too.
      requestsTable.put(msg.getMsgId(), msg);
      if (Log.DEBUG_MODE)
        LOG.debug(" notify all");
      requestsTable.notifyAll();
    }
  }

  /**
   * Keep track of request.
   * @param msgId request id
   */
  public void setPendingRequest(String msgId) {
    if (Log.DEBUG_MODE)
      LOG.debug(" set pending for " + msgId);
    synchronized (requestsTable) {
      // Call this before sending the request. A response stored earlier would be overwritten by
      // the sentinel.
      requestsTable.put(msgId, bogusPacket);
    }
    if (Log.DEBUG_MODE)
      LOG.debug(" set done");
  }

  /**
   * Waits for the response of a pending request.
   *
   * @param msgId Id of the request
   * @param timeoutSec Timeout before aborting wait
   * @return the response corresponding to the specified request or null if timeout occurs.
   * Note that the request is removed from table for subsequent calls...
   */
  public NetworkMessage waitPendingResponse(String msgId, int timeoutSec) {
    if (Log.DEBUG_MODE)
      LOG.debug(" waitPendingResponse for " + msgId);
    Object obj;
    synchronized (requestsTable) {
      // If the id is unknown or already answered, no wait happens; remove returns the response or
      // null.
      obj = requestsTable.get(msgId);
      long startWait = System.currentTimeMillis();
      while (obj == bogusPacket) {
        long endWait;
        while (true) {
          try {
            // With timeoutSec 0, wait(0) blocks until the next notify, and the elapsed check below
            // then always returns null. Otherwise only what is left until the deadline is waited.
            requestsTable.wait(timeoutSec == 0 ? 0 : Math.max(1, startWait + timeoutSec * 1000 - System.currentTimeMillis()));
          } catch (InterruptedException ex) {
            // After an interrupt the wait restarts, but the deadline still counts from startWait.
            continue;
          }
          endWait = System.currentTimeMillis();
          // Measured from the first wait, so notifications for other ids don't extend the
          // deadline.
          if (endWait - startWait >= timeoutSec * 1000) {
            // On timeout the sentinel stays in the table until unsetPendingRequest or terminate.
            return null;
          }
          obj = requestsTable.get(msgId);
          break;
        }
      }
      // Removing the entry makes a later call for the same id return null.
      obj = requestsTable.remove(msgId);
    }
    return (NetworkMessage) obj;
  }

  /**
   * Discard a pending request.
   * @param msgId request id
   */
  public void unsetPendingRequest(String msgId) {
    synchronized (requestsTable) {
      requestsTable.remove(msgId);
    }
  }

  /**
   * Discard every pending request this table contains.
   * This method should be called before asking for thread cleaning.
   */
  public void terminate() {
    synchronized (requestsTable) {
      requestsTable.clear();
    }
  }
}
