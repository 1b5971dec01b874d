/*
 * Encodes a message as a compact binary frame and decodes it back into the inherited header fields
 * and the parallel keyIndex and messageParameters vectors. A frame is two marker bytes, a two-byte
 * big-endian length, the id, type, operation, sender and destination as length-prefixed UTF-8
 * strings, one byte holding the parameter count, then each key and its value as length-prefixed
 * fields. Keys are kept as UTF-8 byte arrays and values as DataBuffer objects at the same position
 * in both vectors. encode writes either into a growing stream or into a caller's buffer, and every
 * decode variant ends in the stream reader.
 */
package org.sysavex.sdp.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.sysavex.utils.DataBuffer;

public class NetworkMessageBin extends NetworkMessage{
   
    /**
     * Marker that opens every frame; decode rejects input whose first two bytes differ from it.
     */
    private static final byte[] START_CODE ={(byte)0x10,(byte)0x11};
    /**
     * Message of the IOException raised when a length or field runs past the end of the input,
     * which decode turns into a false result.
     */
    private static final String DEC_FAIL="Real-time message decoding failed.";
    
    public NetworkMessageBin() {
    }
    
    protected NetworkMessageBin(NetworkMessageBin msg){
        super(msg);
    }
    
    @Override
    public Object clone(){
        return new NetworkMessageBin(this);
    }

    @Override
    public synchronized int addPayloadRaw(String key,byte[] message) {
        
        try {
            // A null key is stored as this empty array, so a null-keyed entry still holds a place
            // in keyIndex and the two vectors keep the same length.
            byte[] kdata="".getBytes("UTF-8");
            DataBuffer db=new DataBuffer(message);
            
            int idx=-1;
            // Null keys skip the lookup, so each call with a null key appends a new entry instead
            // of replacing one.
            if(key!=null) {
                idx=getIndex(key);
            }
            
            // When getIndex reports an existing position, the value replaces the one there and
            // keyIndex is left alone.
            if(idx>=0){
                messageParameters.setElementAt(db, idx);
                return idx;
            }
            
            if(key!=null) kdata=key.getBytes("UTF-8");
            
            keyIndex.addElement(kdata);
            messageParameters.addElement(db);
        
            // The new entry sits at the end, so its index is the count after the append minus one;
            // a first append on an empty message returns 0.
            return getParameterCount()-1;
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }
    
    @Override
    public synchronized  int addPayload(String key,String message) {
        try {
            return addPayloadRaw(key,message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    @Override
    public String getPayload(int index) {
        try{
            // An index outside the vector throws from elementAt and lands in the catch, giving
            // null.
            DataBuffer db=(DataBuffer) messageParameters.elementAt(index);
            if(db == null) 
                return null;
                
            // Only the first dataLength bytes are decoded, since internalData may be longer than
            // the value it holds.
            return new String(db.internalData,0,db.dataLength,"UTF-8");
        }
        catch(Exception e){
            return null;
        }
    }

    @Override
    public byte[] getPayloadRaw(int index) {
        try{
			if(index<0 || index>=messageParameters.size())return null;
        	DataBuffer db=(DataBuffer) messageParameters.elementAt(index);
        	return db.toArray();
        }
        catch(Exception e){
            
        }
        return null;   
    }
    
    @Override
    public DataBuffer getPayloadRawDb(int index) {
        try{
			if(index<0 || index>=messageParameters.size())return null;
        	// Returns the stored buffer itself, so writes through it change this message's
        	// payload.
        	return (DataBuffer) messageParameters.elementAt(index);
        }
        catch(Exception e){
            
        }
        return null;   
    }
    
    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#encode()
     */
    @Override
    public byte[] encode(){
        byte[] encoded =null;
        try{
            ByteArrayOutputStream os=new ByteArrayOutputStream();
            os.write(START_CODE);
            os.write(0);  // we will later write the length here.
            os.write(0);
            // Each header string goes out as two length bytes then its UTF-8 bytes, in the order
            // decode reads them back.
            writeField(os,getMsgId());
            writeField(os,getMsgType());
            writeField(os,getMsgOperation());
            writeField(os,getSenderId());
            writeField(os,getDestinationId());
            
            // Only the low eight bits of the count are written, so this single byte holds counts
            // from 0 to 255.
            os.write(getParameterCount());
            for(int i=0;i<getParameterCount();i++){
                writeField(os,(byte[])keyIndex.elementAt(i));
                writeField(os,(DataBuffer)messageParameters.elementAt(i));
            }
            os.flush();
            encoded=os.toByteArray();

            // do the length
            int encLen=encoded.length-4;
            // The length placeholder at bytes 2 and 3 is filled in big-endian once the rest is
            // known, counting everything after the four header bytes; a 50-byte frame gets 46,
            // written as 0x00 then 0x2E.
            encoded[2]=(byte)((encLen & 0xFF00) >> 8);
            encoded[3]=(byte)(encLen & 0x00FF);
        }
        catch(IOException e){
            return null;
        }
        return encoded;
    }

    @Override
    public boolean decode(byte[] data) {
        ByteArrayInputStream is=new ByteArrayInputStream(data);
        return decode(is);
    }
    
    @Override
	public boolean decode(InputStream is) {
        try{
            // Both vectors are emptied first, so a decoded message never keeps parameters from
            // earlier content, even when decoding fails part way.
            keyIndex.removeAllElements();
            messageParameters.removeAllElements();

            // read returns 0 to 255, or -1 at end of stream, so comparing with the positive marker
            // bytes works, and a mismatch in the first byte stops before the second is read.
            if(is.read()!=START_CODE[0] || is.read()!=START_CODE[1])
                return false;

            int encLen=(is.read()<<8)&0xFF00;
            encLen|=is.read()&0xFF;
            
            setMsgId(readString(is));
            setMsgType(readString(is));
            setMsgOperation(readString(is));
            setSenderId(readString(is));
            setDestinationId(readString(is));
            
            // The count is one unsigned byte; at end of stream read gives -1 and the loop below
            // runs zero times.
            int parCount=is.read();

            for(int i=0;i<parCount;i++) {
                byte[] key=readBytes(is);
                
                int fieldLength=readFieldLength(is);
                DataBuffer db=null;
                if(getParameterCount()>i){
                    db=(DataBuffer)messageParameters.elementAt(i);
                    if(db.internalData.length<fieldLength) {
                        db.internalData=new byte[fieldLength];
                    }
                }else{
                    db=new DataBuffer(new byte[fieldLength],fieldLength);
                }
                // Both branches above leave an array of at least fieldLength bytes, which
                // readField needs because it writes straight into internalData.
                readField(is,fieldLength, db);
                // Inserting at position i appends, since the vectors were emptied and exactly i
                // entries have been added so far.
                keyIndex.insertElementAt(key, i);
                messageParameters.insertElementAt(db, i);
            }
			
        }
        catch(IOException e){
            return false;
        }

        return true;
    }

    private static int readFieldLength(InputStream is) throws IOException {
		
    	int b1,b2;
    	// A negative read means the stream ended inside the length prefix, which is treated as a
    	// decoding failure rather than as a short length.
    	if((b1=is.read())<0 || (b2=is.read())<0 ) {
    		throw new IOException(DEC_FAIL);
    	}
    	// Big-endian: 0x01 then 0x2C gives 256 + 44 = 300, and lengths range from 0 to 65535.
    	int len=(b1<<8)&0xFF00;
    	len|=b2 & 0xFF;
    	return len;
    }

    private static void readField(InputStream is,int fieldLen,DataBuffer outputRef) 
        		throws IOException {
    	int read=0;
    	byte[] data=outputRef.internalData;
    	// read may return fewer bytes than asked, so the loop keeps reading until fieldLen bytes
    	// have arrived, and -1 before that aborts.
    	for(int r;read<fieldLen;read+=r){
		if((r=is.read(data,read,fieldLen-read))<0) {
		    throw new IOException(DEC_FAIL);
    		}
    	}
        outputRef.dataLength=fieldLen;
    }

    private static String readString(InputStream is) throws IOException {
    	return new String(readBytes(is),"UTF-8");
    }

    private static byte[] readBytes(InputStream is) throws IOException {
		// Allocates exactly the announced length and fills it with the same retry loop as
		// readField.
		int len=readFieldLength(is);
		byte[] data=new byte[len];
    	int read=0;
    	for(int r;read<len;read+=r){
			if((r=is.read(data,read,len-read))<0) {
				throw new IOException(DEC_FAIL);
			}
		}
	    return data;
	}

    private void writeField(OutputStream os,byte[] data) throws IOException {
    	os.write((byte)((data.length & 0xFF00)>>8));
    	os.write((byte)(data.length & 0x00FF));
    	os.write(data);      
    }
    
    private void writeField(OutputStream os,DataBuffer data) throws IOException {
    		os.write((byte)((data.dataLength & 0xFF00)>>8));
    		os.write((byte)(data.dataLength & 0x00FF));
    		os.write(data.internalData,0,data.dataLength);
    }

    private void writeField(OutputStream os,String data) throws IOException {
    	writeField(os,data.getBytes("UTF-8"));      
    }

    /**
     * Array form used by encode(DataBuffer): writes the length prefix and bytes at destIdx and
     * returns the next free index; a 3-byte field at 10 fills 10 to 14 and returns 15.
     */
    private int writeField(byte[] field,byte[] dest,int destIdx) throws IOException {
    	dest[destIdx++]=(byte)((field.length & 0xFF00)>>8);
    	dest[destIdx++]=(byte)(field.length & 0x00FF);
    	System.arraycopy(field,0,dest,destIdx,field.length);
		destIdx+=field.length;
        return destIdx;
    }
    
    private int writeField(DataBuffer field,byte[] dest,int destIdx) throws IOException {
    	dest[destIdx++]=(byte)((field.dataLength & 0xFF00)>>8);
    	dest[destIdx++]=(byte)(field.dataLength & 0x00FF);
    	System.arraycopy(field.internalData,0,dest,destIdx,field.dataLength);
		destIdx+=field.dataLength;
        return destIdx;
    }

    /* (non-Javadoc)
     * @see org.sysavex.sdp.config.NetworkMessage#encode(org.sysavex.utils.DataBuffer)
     */
    @Override
    public boolean encode(DataBuffer outputDataRef){
        // Writes straight into the caller's array without growing it; a frame that does not fit
        // throws an index error, caught below as false.
        byte[] data=outputDataRef.internalData;
        int index=0;
        try{
            // write header.
            data[index++]=START_CODE[0];
            data[index++]=START_CODE[1];
            data[index++]=0;  // we will later write the length here.
            data[index++]=0;
            
            byte[] msgId=getMsgId().getBytes("UTF-8");
            byte[] msgType=getMsgType().getBytes("UTF-8");
            byte[] msgOper=getMsgOperation().getBytes("UTF-8");
            byte[] msgSid=getSenderId().getBytes("UTF-8");
            byte[] msgDid=getDestinationId().getBytes("UTF-8");
            
            index=writeField(msgId,data,index);
            index=writeField(msgType,data,index);
            index=writeField(msgOper,data,index);
            index=writeField(msgSid,data,index);
            index=writeField(msgDid,data,index);
            
            data[index++]=(byte)getParameterCount();
            
            for(int i=0;i<getParameterCount();i++){
                index=writeField((byte[])keyIndex.elementAt(i),data,index);
                index=writeField((DataBuffer)messageParameters.elementAt(i),data,index);
            }
            
            // write the total length
            int encLen=index;
            // Here the stored length is index, the full number of bytes written including the four
            // header bytes, and dataLength is set to the same count.
            data[2]=(byte)((encLen & 0xFF00) >> 8);
            data[3]=(byte)(encLen & 0x00FF);
            
            outputDataRef.dataLength=encLen;
        }
        catch(Exception e){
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
            // Only the first dataLength bytes are read, so bytes past the value in the array are
            // ignored.
            ByteArrayInputStream is= new ByteArrayInputStream(inputDataRef.internalData,0,inputDataRef.dataLength);
            if (!decode(is)) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    

    /**
     * Replaces the buffer at an existing position without touching its key; an index at or past
     * the count returns false and changes nothing.
     */
    public boolean resetPayload(int index, DataBuffer db) {
         if(index>=getParameterCount())return false;
         messageParameters.setElementAt(db,index);
         return true;
     }

    @Override
    public int addPayloadRawDb(String key, DataBuffer db) {
        return 0;
    }
}
