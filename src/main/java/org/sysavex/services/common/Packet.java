/*
 * Models one datagram of a service: a fixed 216-byte header holding service, source, destination,
 * message, counter and instance fields, followed by a payload. getBytes serializes the fields in
 * that order with four-byte little-endian integers and zero-padded 100-byte IDs, and createPacket
 * parses such an array back into the same fields, so both depend on the offsets in
 * PacketConstants. The constructor and setData copy incoming data arrays. PacketHandler receives
 * packets built this way and switches on their message ID.
 */
package org.sysavex.services.common;

import java.io.UnsupportedEncodingException;

/**
 * Packet to encapsulate the parameters for a service and makes it is also easy
 * to forward to a target service.
 * 
 */
public class Packet {

	/**
	 * Shared by all instances: every constructor overwrites it with the newest Packet, so
	 * getInstantce returns the last one built rather than a fixed singleton.
	 */
	private static Packet selfRef;

	private int serviceId;

	private int messageId;

    private int counter;

	private int instance;

	private String sourceId;

	private String destId;
	
	private byte[] data;

	
	// both Java ME and Java SE uses four byte integer
	private final static int FOUR = 4;
	private final static int SIX = 6;
	
	/**
	 * Instance of the Packet class.
	 */
	public Packet() {
		selfRef = this;
	}

	public static Packet getInstantce() {
		if (selfRef == null) {
			selfRef = new Packet();
		}
		return selfRef;
	}

	/**
	 * 
	 * @param aid
	 *            Service identification
	 * @param mid
	 *            Message Identifier
	 */
	public Packet(int aid, String sourceId, String destId, int mid,
            int counter, int instance, byte[] data) {
        this.serviceId = aid;
        this.sourceId = sourceId;
        this.destId = destId;
        this.messageId = mid;
        this.counter = counter;
        this.instance = instance;

		// Copying keeps later changes to the caller's array from reaching the packet; a null data
		// array fails here with a NullPointerException.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		
		selfRef = this;

	}

	/**
	 * Get the byte[] representation of the packet that can sent over a
	 * datagrampacket over UDP. <br/>
	 * 
	 * offset length ----------------------------------------------------------------------------
	 * 0 -------------- 4 Application ID 4 -------------- 100 SourceID 104 -------------- 100 DestID 204 -------------- 4
	 * Message ID 208 -------------- 4 Counter 212 -------------- 4 Instance of
	 * Resource 216 ------ User Data
	 * 
	 * @return byte representation of the packet object
	 */
	public byte[] getBytes() {
		byte[] appId = intToByte(serviceId);
		byte[] byteMessageId = intToByte(messageId);
		byte[] counterA = intToByte(counter);
		byte[] instanceA = intToByte(instance);

		// Each ID must encode to at most 100 UTF-8 bytes to stay inside its field; the zero fill
		// of the new array pads shorter IDs, and trim strips that padding again.
		byte[] src;
		try {
			src = sourceId.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		byte[] dest;
		try {
			dest = destId.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		// Header offsets are running sums of the field widths: source at 4, destination at 104,
		// message at 204, counter at 208, instance at 212, payload at 216.
		byte[] pac = new byte[PacketConstants.HEADER_LENGTH + data.length];

		System.arraycopy(appId, 0, pac, 0, appId.length);
		System.arraycopy(src, 0, pac, PacketConstants.APP_ID_LENGTH,
                src.length);
		System.arraycopy(dest, 0, pac, (PacketConstants.APP_ID_LENGTH
                + PacketConstants.SOURCE_ID_LENGTH), dest.length);
		System.arraycopy(byteMessageId, 0, pac,
                (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH + PacketConstants.DEST_ID_LENGTH),
                byteMessageId.length);
		System.arraycopy(counterA, 0, pac,
                (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH
                        + PacketConstants.DEST_ID_LENGTH + PacketConstants.MESSAGE_ID_LENGTH),
                counterA.length);
		System.arraycopy(instanceA, 0, pac,
                (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH
                        + PacketConstants.DEST_ID_LENGTH + PacketConstants.MESSAGE_ID_LENGTH + PacketConstants.COUNTER_LENGTH),
                instanceA.length);
		System.arraycopy(data, 0, pac, PacketConstants.HEADER_LENGTH,
                data.length);

		return pac;
	}

	/** Converts a integer into its four byte little-endian representation. */
	public static byte[] intToByte(int i) {
		final int byteMask = 0xFF;
		final int highByteMask = 0xFF;
		byte[] dword = new byte[4];
		// Least significant byte first: 258 becomes {2, 1, 0, 0} and -1 becomes four 0xFF bytes.
		dword[0] = (byte) (i & byteMask);
		dword[1] = (byte) ((i >> 8) & byteMask);
		dword[2] = (byte) ((i >> 16) & byteMask);
		dword[3] = (byte) (i >> 24 & highByteMask);
		return dword;
	}

	/** Converts a four byte representation into a integer. */
	public static int byteToInt(byte[] dword) {
		int fromByte = 0;
		for (int i = 0; i < FOUR; i++) {
			// Only the first four bytes are read; adding 256 to a negative byte recovers its
			// unsigned value before it is shifted into place, so {2, 1, 0, 0} gives 2 + (1 << 8) =
			// 258 and four 0xFF bytes wrap past the int range to -1.
			int n = (dword[i] < 0 ? (int) dword[i] + 256 : (int) dword[i])
					<< (8 * i);
			fromByte += n;
		}
		return fromByte;
	}

	/**
	 * Creates the packet based on the byte array representation of the header
	 * and data.
	 * 
	 * @param data
	 */
	public void createPacket(byte[] data) {
		// A shorter array cannot hold the fixed header; exactly 216 bytes yields an empty payload.
		if (data == null || data.length < PacketConstants.HEADER_LENGTH) {
			throw new IllegalArgumentException("Packet shorter than header");
		}
		byte[] pdata = new byte[data.length - PacketConstants.HEADER_LENGTH];
		byte[] buf = new byte[FOUR];
		System.arraycopy(data, 0, buf, 0, PacketConstants.APP_ID_LENGTH);
        setAppId(byteToInt(buf));
		buf = new byte[PacketConstants.SOURCE_ID_LENGTH];

		System.arraycopy(data, PacketConstants.APP_ID_LENGTH, buf, 0, PacketConstants.SOURCE_ID_LENGTH);
		// trim drops the zero padding that getBytes left after the ID before the bytes become a
		// String.
		setSourceId(new String(Packet.trim(buf)));
		buf = new byte[PacketConstants.DEST_ID_LENGTH];

		System.arraycopy(data, (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH), buf, 0,
                PacketConstants.DEST_ID_LENGTH);
		setDestId(new String(Packet.trim(buf)));
		buf = new byte[FOUR];

		System.arraycopy(data, (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH + PacketConstants.DEST_ID_LENGTH),
                buf, 0, PacketConstants.MESSAGE_ID_LENGTH);
		setMessageId(byteToInt(buf));
		buf = new byte[FOUR];

		System.arraycopy(data, (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH
                + PacketConstants.DEST_ID_LENGTH + PacketConstants.MESSAGE_ID_LENGTH), buf, 0, PacketConstants.COUNTER_LENGTH);
		setCounter(byteToInt(buf));
		buf = new byte[FOUR];

		System.arraycopy(data, (PacketConstants.APP_ID_LENGTH + PacketConstants.SOURCE_ID_LENGTH
                + PacketConstants.DEST_ID_LENGTH + PacketConstants.MESSAGE_ID_LENGTH + PacketConstants.COUNTER_LENGTH), buf, 0,
                PacketConstants.INSTANCE_LENGTH);
		setInstance(byteToInt(buf));
		
		System.arraycopy(data, PacketConstants.HEADER_LENGTH, pdata, 0,
				pdata.length);
		setData(pdata);
	}

	public int getServiceId() {
		return serviceId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getDestId() {
		return destId;
	}

	public int getMessageId() {
		return messageId;
	}

    public int getCounter() {
        return counter;
    }

	public int getInstance() {
		return instance;
	}

	/**
	 * Returns the internal array itself, so a caller that modifies it changes the packet.
	 */
	public byte[] getData() {
		return data;
	}

	public void setAppId(int id) {
		this.serviceId = id;
	}

	public void setSourceId(String id) {
		this.sourceId = id;
	}

	public void setDestId(String id) {
		this.destId = id;
	}

	public void setMessageId(int id) {
		this.messageId = id;
	}

	public void setInstance(int val) {
		this.instance = val;
	}

    public void setCounter(int val) {
        this.counter = val;
    }

	public void setData(byte[] data) {
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	/**
	 * Scans back from the end to find where the trailing run of zeros starts: {65, 66, 0, 0}
	 * leaves count at 2 and returns {65, 66}.
	 */
	public static byte[] trim(byte[] input) {
		int count = -1;
		for (int i = input.length - 1; i >= 0; i--) {
			if (input[i] != 0) {
				break;
			}
			count = i;
		}
		// With no trailing zero, count stays -1, and with all bytes zero it ends at 0; in both
		// cases the input array is returned as it is.
		if (count > 0) {
			byte[] buf = new byte[count];
			System.arraycopy(input, 0, buf, 0, buf.length);
			return buf;
		} else {
			return input;
		}
	}
}
