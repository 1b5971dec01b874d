/*
 * Encodes a message as UTF-8 XML text and rebuilds one from such text with a kXML pull parser.
 * toXmlString writes a NetworkMessage root holding id, type, operation, senderId and destinationId
 * elements and one msgElement per parameter, with the key as an optional attribute; loadFromXML
 * walks the same elements into a fresh message. Parameters are kept as UTF-8 byte arrays:
 * addPayload stores text as is, while addPayloadRaw stores Base64 text that getPayloadRaw decodes
 * back. The decode methods parse into a temporary message and then take over its header values and
 * its key and parameter vectors.
 */
package org.sysavex.sdp.config;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.sysavex.utils.Base64;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

public class NetworkMessageXml extends NetworkMessage {
	private static final IbiLoggerInterface LOG = Log.getLog(NetworkMessageXml.class.getName());
	
	public NetworkMessageXml(String msgId,String senderId,String destinationId,String msgType,String msgOperation){
		setMsgId(msgId);
		setSenderId(senderId);
		setDestinationId(destinationId);
		setMsgType(msgType);
		setMsgOperation(msgOperation);
	}
	
    public NetworkMessageXml() {
    }

    protected NetworkMessageXml(NetworkMessageXml msg){
        super(msg);
    }
    
    @Override
    public Object clone(){
        return new NetworkMessageXml(this);
    }


    
    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#encode()
     */
    @Override
    public byte[] encode(){
        try {
        	// The XML text becomes UTF-8 bytes, the encoding the readers hand to the parser.
        	return toXmlString(this).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
    
    protected boolean decode(byte[] data,int offset,int length){
        // On a parse failure this returns false before any field is touched, so the message keeps
        // its previous contents.
        NetworkMessage msg=readMessage(data,offset,length);
        if(msg==null)return false;
        
        setMsgId(msg.getMsgId());
        setSenderId(msg.getSenderId());
        setDestinationId(msg.getDestinationId());
        setMsgOperation(msg.getMsgOperation());
        setMsgType(msg.getMsgType());
        // The parsed message's vectors are adopted rather than copied; that message is local to
        // this call, so this one becomes their only holder.
        messageParameters=msg.messageParameters;
        keyIndex=msg.keyIndex;
        return true;
    }
    
    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#decode(byte[])
     */
    @Override
    public boolean decode(byte[] data) {
    	return decode(data,0,data.length);
    }
    
    @Override
    public boolean decode(InputStream is){
        // Same adoption as the byte-array path, but reading from a stream through the loader that
        // locks on it.
        NetworkMessage msg= loadFromXML(is);
        
        if(msg==null)return false;
        
        setMsgId(msg.getMsgId());
        setSenderId(msg.getSenderId());
        setDestinationId(msg.getDestinationId());
        setMsgOperation(msg.getMsgOperation());
        setMsgType(msg.getMsgType());
        messageParameters=msg.messageParameters;
        keyIndex=msg.keyIndex;
        return true;
    }
    
    public static String toXmlString(NetworkMessage mess) throws UnsupportedEncodingException {
        StringBuffer xmlAsString= new StringBuffer();
        xmlAsString.append("<NetworkMessage>\n");
        
        xmlAsString.append("<id>");
        // escapeText returns "" for a null field, so an unset field is read back as "", the value
        // a new message holds, and not as the text "null".
        xmlAsString.append(escapeText(mess.getMsgId()));
        xmlAsString.append("</id>\n");
        
        xmlAsString.append("<type>");
        xmlAsString.append(escapeText(mess.getMsgType()));
        xmlAsString.append("</type>\n");
        
        xmlAsString.append("<operation>");
        xmlAsString.append(escapeText(mess.getMsgOperation()));
        xmlAsString.append("</operation>\n");
        
        xmlAsString.append("<senderId>");
        xmlAsString.append(escapeText(mess.getSenderId()));
        xmlAsString.append("</senderId>\n");
        
        xmlAsString.append("<destinationId>");
        xmlAsString.append(escapeText(mess.getDestinationId()));
        xmlAsString.append("</destinationId>\n");

        // keyIndex and messageParameters are read at the same position, so the two vectors must
        // have equal length.
        for(int x=0;x<mess.messageParameters.size();x++) {
        	byte[] k =(byte[])mess.keyIndex.elementAt(x);
        	// A null key produces an element with no key attribute, which loadFromXML reads back
        	// as a null key.
        	if(k!=null) {
        		xmlAsString.append("<msgElement key=\""+escapeAttribute(new String(k,"UTF-8"))+"\">");
        	}
        	else {
        		xmlAsString.append("<msgElement>");
        	}
        	try {
        		// Values are decoded from their stored UTF-8 bytes and escaped as element text;
        		// for raw payloads this text is the Base64 form.
        		xmlAsString.append(StringUtils.writeEscaped(new String((byte[])mess.messageParameters.elementAt(x),"UTF-8"),-1));
        	}
        	catch (UnsupportedEncodingException ex) {
        		if(Log.DEBUG_MODE)
        			LOG.error("ERROR XmlEncoding: " +ex.getMessage());
                return null;
        	}
        	xmlAsString.append("</msgElement>\n");
        }
        
        xmlAsString.append("</NetworkMessage>\n");
        // The trailing comment sits after the root's end tag; loadFromXML stops at that end tag
        // and never reads it.
        xmlAsString.append("<!-- end message -->\n"); 
        
        return xmlAsString.toString();   
    }

    public String toXmlString() throws UnsupportedEncodingException{
        return toXmlString(this);
    }

    private static String escapeText(String s) {
        if(s==null) return "";
        return StringUtils.writeEscaped(s,-1);
    }

    /**
     * Escapes the four characters that would break a double-quoted attribute; the apostrophe is
     * kept since the value is wrapped in double quotes, so a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String s) {
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public static NetworkMessage readMessage(byte[] bytes,int offset, int length ){
        try {
        	KXmlParser parser = new KXmlParser();
			// Only the given range of the array is parsed, read as UTF-8.
			parser.setInput(new ByteArrayInputStream(bytes,offset,length), "UTF-8");
        	return loadFromXML(parser);
        } catch (XmlPullParserException ex) {
        }
        return null;
    }
    
    public static NetworkMessage readMessage(byte[] bytes){
    	if(bytes==null) return null;
		return readMessage(bytes,0,bytes.length);
    }

    private static NetworkMessage loadFromXML(InputStream is){
        if(is==null) return null;

        // Locking on the stream keeps two callers that share one stream from interleaving their
        // reads of it.
        synchronized (is) {
	        KXmlParser parser = new KXmlParser();
	        try {
				parser.setInput(is, "UTF-8");
				return loadFromXML(parser);
        	} catch (XmlPullParserException e) {
        		if(Log.DEBUG_MODE)
                LOG.error("ERROR XmlPullParserException " +e.getMessage());
                return null;
        	}
        }
    }
    
    public static NetworkMessageXml loadFromXML(KXmlParser parser){

        try {
            // nextTag skips whitespace to the first tag, and require throws unless it is the
            // NetworkMessage start tag, which the catch turns into null.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG,null,"NetworkMessage");
            boolean end=false;
            NetworkMessageXml mess = new NetworkMessageXml();            
            // process subnodes 
            while(!end){
                // nextText leaves the parser on the end tag of the element it read, so this call
                // moves on to the next sibling or to the root's end tag.
                parser.nextTag();

                if(parser.getEventType()==XmlPullParser.START_TAG) {
                    
                    // get message id
                    if(parser.getName().equals("id")) {
                        String str=parser.nextText();
                        mess.setMsgId(str);
                    }
                    
                    // get msg type
                    if(parser.getName().equals("type")) {
                        String str=parser.nextText();
                        mess.setMsgType(str);
                    }
                    
                    // get operation
                    if(parser.getName().equals("operation")) {
                        String str=parser.nextText();
                        mess.setMsgOperation(str);
                    }                    
                    
                    // get senderId
                    if(parser.getName().equals("senderId")) {
                        String str=parser.nextText();
                        mess.setSenderId(str);
                    }
                    
                    
                    // get destinationId
                    if(parser.getName().equals("destinationId")) {
                        String str=parser.nextText();
                        mess.setDestinationId(str);
                    }
                    
                    // get message parameters
                    if(parser.getName().equals("msgElement")) {
                    	// The key must be taken while the parser is still on the start tag, since
                    	// nextText moves past it.
                    	String key=parser.getAttributeValue(null,"key");
						String str=parser.nextText();
                        // Element text goes through addPayload, so a repeated key replaces the
                        // earlier value and a missing key appends a null-keyed entry.
                        mess.addPayload(key,str);
                    }                  
                } else if(parser.getEventType()==XmlPullParser.END_TAG) {
                    // End tags of the recognized elements are consumed by nextText, so reaching
                    // any other end tag here means an element this loop does not read, and the
                    // whole message is rejected with null.
                    if(parser.getName().equals("NetworkMessage")){
                        end=true;
                    }
                    else {
                        return null;
                    }
                }
            }
            return mess;
        	}
        	catch (XmlPullParserException ex) {
        		if(Log.DEBUG_MODE)
        			LOG.error("ERROR XmlPullParserException " +ex.getMessage()+parser.getText());
            	return null;
            } catch (Exception ex) {   
            	if(Log.DEBUG_MODE)         			
            		LOG.error("ERROR IOException " +ex.getMessage()+parser.getText());
                return null;
            }
    }

    @Override
    public synchronized int addPayloadRaw(String key,byte[] data) {
		try {
			// Raw payloads need a key; a null key returns -1 and stores nothing.
			if(key==null)
				return -1;
			
			byte[] kdata=key.getBytes("UTF-8");
			int idx=getIndex(key);
            if(idx>=0){
                // The bytes are stored as Base64 text in UTF-8 so the XML body carries them as
                // plain characters; every 3 input bytes become 4 characters.
                messageParameters.setElementAt(Base64.encode(data).getBytes("UTF-8"),idx);
                return idx;
            }
            keyIndex.addElement(kdata);
            messageParameters.addElement(Base64.encode(data).getBytes("UTF-8"));
            return getParameterCount()-1;
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }
    
    @Override
    public synchronized int addPayload(String key,String message) {
		byte[] kdata=null;
        try {
			// Text is stored as its own UTF-8 bytes without Base64, unlike addPayloadRaw.
			byte[] data=message.getBytes("UTF-8");
			
			int idx=-1;
			if(key!=null) {
				idx=getIndex(key);
			}
            
            if(idx>=0){
                messageParameters.setElementAt(data,idx);
                return idx;
            }
            // A null key stays null in keyIndex, which toXmlString writes as an element without a
            // key attribute.
            if(key!=null) kdata=key.getBytes("UTF-8");
            
            keyIndex.addElement(kdata);
            messageParameters.addElement(data);
            return getParameterCount()-1;
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    @Override
    public String getPayload(int index) {
		byte[] data=null;
        try{
        	if(messageParameters.size()<index){
            	return null;
        	}
			data=(byte[])messageParameters.elementAt(index);

			if(data == null) 
				return null;
			
			// Returns the stored text as is, so for an entry added through addPayloadRaw this is
			// its Base64 form.
			return new String(data,"UTF-8");
        }
        catch(Exception e){
			e.printStackTrace();
        }
    
        return null;
    }

    @Override
    public byte[] getPayloadRaw(int index) {
		byte[] data=null;
        if((index>=0) && (index<messageParameters.size())){
			try {
				// The stored Base64 text is decoded back to the original bytes on each call.
				data=Base64.decode(new String((byte[])messageParameters.elementAt(index),"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			return data;
        }
        return null;   
    }
    
    @Override
    public DataBuffer getPayloadRawDb(int index) {
		byte[] data=getPayloadRaw(index);
		if(data==null) return null;
		// The buffer wraps freshly decoded bytes, so changing it does not alter the stored Base64
		// entry.
		return new DataBuffer(data,data.length);   
    }

    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#encode(org.sysavex.utils.DataBuffer)
     */
    @Override
    public boolean encode(DataBuffer outputDataRef){
        try{
        	// A null from encode() fails on src.length and ends in the catch as false.
        	byte[] src=encode();
        	if(src.length>outputDataRef.internalData.length) {
        		// The caller's buffer is grown only when too small, then the text is copied to its
        		// start and dataLength set to its size.
        		outputDataRef.resize(src.length);
        	}
        	System.arraycopy(src,0,outputDataRef.internalData,0,src.length);
        	outputDataRef.dataLength=src.length;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#decode(org.sysavex.utils.DataBuffer)
     */
    @Override
    public boolean decode(DataBuffer inputDataRef) {
        try {
            // Only the first dataLength bytes of the array are parsed.
            if (!decode(inputDataRef.internalData,0,inputDataRef.dataLength)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public int addPayloadRawDb(String key, DataBuffer db) {
    	// Goes through addPayloadRaw, so the buffer's contents are stored as Base64 and a null key
    	// is refused.
    	return addPayloadRaw(key,db.toArray());
    }
}
