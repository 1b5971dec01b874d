package org.sysavex.sdp.config;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.sysavex.utils.DataBuffer;

/**
 * A network message which is passed between peers.
 */
public abstract class NetworkMessage {

    public static final String MSG_TYPE_REQUEST = "MsgTypeRequest";
    public static final String MSG_TYPE_RESPONSE = "MsgTypeResponse";
    public static final String MSG_TYPE_EXCEPTION = "MsgTypeException";

    public static final int MSG_EXCEPTION_TIMEOUT = -1;
    public static final int MSG_EXCEPTION_EXPIRED = -2;
    public static final int MSG_EXCEPTION_FAIL = -5;

    private String msgId;
    private String msgType;
    private String msgOperation;

    private String senderId;
    private String destinationId;


  /**
   * List of message parameters (for datas use only - not compulsory message
   * parameters like operation, msgType, etc..)
   */
  protected Vector messageParameters;

  /**
   * Table of index between keyName and dataIndex
   */
  protected Vector keyIndex;

  /** Simple constructor. */
  public NetworkMessage()
  {
    // messageParameters and keyIndex are kept index-aligned. Entry i of keyIndex holds the UTF-8
    // bytes of the key for parameter i, or null when that parameter has no key.
    messageParameters = new Vector();
    keyIndex = new Vector();
    // Identifiers start as empty strings, not null, and clear() restores this same state.
    msgId = "";
    msgType = "";
    msgOperation = "";
    senderId = "";
    destinationId = "";
  }

  /** Copy constructor, for subclasses
   *
   * @param msg An object for which all fields will be copied to the new object
   */
  protected NetworkMessage(NetworkMessage msg)
  {
    msgId = msg.msgId;
    msgType = msg.msgType;
    msgOperation = msg.msgOperation;
    senderId = msg.senderId;
    destinationId = msg.destinationId;

    // The vectors are new, but their elements are shared with msg, so changing the contents of a
    // key or payload array affects both messages.
    messageParameters = new Vector();
    keyIndex = new Vector();

    for (int i=0; i<msg.messageParameters.size(); i++) {
      messageParameters.addElement(msg.messageParameters.elementAt(i));
    }
    for (int i=0; i<msg.keyIndex.size(); i++) {
      keyIndex.addElement(msg.keyIndex.elementAt(i));
    }
  }

  /** Clone object. */
  @Override
  public abstract Object clone();

  public String getSenderId() {
    return senderId;
  }

  public void setSenderId(String senderId) {
    this.senderId = senderId;
  }

  public String getMsgId() {
    return msgId;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  public String getMsgType() {
    return msgType;
  }

  public void setMsgType(String msgType) {
    this.msgType = msgType;
  }

  public String getMsgOperation() {
    return msgOperation;
  }

  public void setMsgOperation(String msgOperation) {
    this.msgOperation = msgOperation;
  }

  public void setDestinationId(String destinationId) {
    this.destinationId = destinationId;
  }

  public String getDestinationId() {
    return destinationId;
  }

  /** Add a payload / message field - primarily intended for textual records.
   * For binary data, use AddPayloadRaw().
   *
   * @param key field identifier
   * @param value field value
   * @return index of the inserted message record. -1 on failure
   */
  public abstract int addPayload(String key, String value);

    /**
     * Add a raw (i.e. real binary) payload / message field
     *
     * @param key field identifier
     * @param value field value
     * @return index of the inserted message record. -1 on failure
     */
  public abstract int addPayloadRaw(String key, byte[] value);

    public abstract int addPayloadRawDb(String key, DataBuffer value);

    /**
     * Retrieve a payload / message field value by it's record index
     *
     * @param index record index
     * @return field value (encoded as a String value)
     */
    public abstract String getPayload(int index);

  /** Retrieve a field value by it's index */
  public abstract byte[] getPayloadRaw(int index);

    public abstract DataBuffer getPayloadRawDb(int index);
    
  /** Retrieve a field value by it's identifier */
  public String getPayload(String key) {
    // Returns null when the key is absent.
    int idx = getIndex(key);
    if (idx >= 0) {
      return getPayload(idx);
    }
    return null;
  }

  /** Retrieve a raw field value by its identifier */
  public byte[] getPayloadRaw(String key) {
    int idx = getIndex(key);
    if (idx >= 0) {
      return getPayloadRaw(idx);
    }
    return null;
  }

    public DataBuffer getPayloadRawDb(String key) {
        int idx = getIndex(key);
        if (idx >= 0) {
            return getPayloadRawDb(idx);
        }
        return null;
    }

  /** Return the number of pairs parameter/value in the message. */
  public int getParameterCount() {
    return messageParameters.size();
  }

  /**
   * Encode the message to a byte array
   *
   * @return a Byte Array containing the encoded message.
   */
  public abstract byte[] encode();

  /**
   * Decode a message from a byte array
   *
   * @param buffer the encoded message
   * @return true if the unmarshalling succeed false if it fails
   */
  public abstract boolean decode(byte[] buffer);

  /**
   * Decode a message from an input stream
   *
   * @param messageIS stream holding the encoded message
   * @return true if the unmarshalling succeed false if it fails
   */
  public abstract boolean decode(InputStream messageIS);
  
    public abstract boolean encode(DataBuffer out);

    public abstract boolean decode(DataBuffer input);
    
  /** Return the array index associated with given key.
   *  Return -1 if no such index exists.
   */
  protected int getIndex(String key) {
    // keyName/key -> Byte Array
    byte[] kb;
    try {
      // Keys are matched as UTF-8 bytes, so a null key throws here.
      kb = key.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return -1;
    }

    // The loop runs over the parameter count, so keyIndex must hold at least as many entries as
    // messageParameters.
    for (int i=0; i<getParameterCount(); i++) {
      // skip entries without a key
      if (keyIndex.elementAt(i) == null) continue;

      byte[] ki = (byte[]) keyIndex.elementAt(i);
      if (ki.length != kb.length) continue;

      boolean find = true;
      for (int j=0; j<ki.length; j++) {
        if (ki[j] != kb[j]) find = false;
      }

      // The first match returns, so with duplicate keys the lowest index wins.
      if (find) return i;
    }
    return -1;
  }

  /**
   * @return the textual version of this message
   */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Id:\t" + getMsgId() + "\r\n");
        sb.append("Src:\t" + getSenderId() + "\r\n");
        sb.append("Dest:\t" + getDestinationId() + "\r\n");
        sb.append("Type:\t" + getMsgType() + "\r\n");
        sb.append("Oper:\t" + getMsgOperation() + "\r\n");

        sb.append("Param:\r\n");
        for (int i = 0; i < getParameterCount(); i++) {
            String key;
            try {
                // A null key entry makes this throw, and the key is then shown as null.
                key = new String(((byte[]) keyIndex.elementAt(i)), "UTF-8");
            } catch (Exception e) {
                key = "null";
            }
            // Only the payload length is printed. getPayloadRaw must not return null for any index
            // here.
            byte b[] = getPayloadRaw(i);
            sb.append("\t[" + key + ":" + b.length + "]\r\n");
        }

        return sb.toString();
    }

    /**
     * Clear the message : remove all parameters included in it
     */
    public void clear() {
        // Both vectors are emptied together to keep them index-aligned.
        messageParameters.removeAllElements();
        keyIndex.removeAllElements();
        senderId = "";
        destinationId = "";

        msgId = "";
        msgOperation = "";
        msgType = "";
    }
}
