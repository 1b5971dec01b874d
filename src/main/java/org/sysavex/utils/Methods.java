package org.sysavex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sysavex.communication.socket.SocketManager;

/**
 * Byte order, framing and hexadecimal helpers shared by the communication and security code.
 */
public final class Methods {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Methods() {
	}

	/**
	 * Write an int on 4 bytes, big-endian.
	 * 
	 * @param buf the destination
	 * @param offset index of the first byte
	 * @param value the value to write
	 */
	public static void int2ByteArray(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >> 24);
		buf[offset + 1] = (byte) (value >> 16);
		buf[offset + 2] = (byte) (value >> 8);
		buf[offset + 3] = (byte) value;
	}

	/**
	 * Read an int from 4 bytes, big-endian.
	 * 
	 * @param buf the source
	 * @param offset index of the first byte
	 * @return the value
	 */
	public static int byteArray2Int(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
				| ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	/**
	 * Read one size-prefixed frame (the framing of SocketManager.readMessageBytes).
	 * 
	 * @param is the stream to read from
	 * @param buffer the buffer filled with the frame
	 * @return buffer, or null at end of stream, on a short frame or a bad length
	 * @throws IOException on a read failure, a timeout included
	 */
	public static DataBuffer readMessageWithSize(InputStream is, DataBuffer buffer) throws IOException {
		return SocketManager.readMessageBytes(is, buffer);
	}

	/**
	 * Write one size-prefixed frame (the framing of SocketManager.writeMessageBytes).
	 * 
	 * @param os the stream to write to
	 * @param data the frame content
	 * @throws IOException if the frame could not be written
	 */
	public static void writeMessageWithSize(OutputStream os, DataBuffer data) throws IOException {
		if (SocketManager.writeMessageBytes(data, os) != 0) {
			throw new IOException("Unable to write the message");
		}
	}

	/**
	 * @param src the array to copy
	 * @return a copy of src, null for null
	 */
	public static byte[] clone(byte[] src) {
		if (src == null) {
			return null;
		}
		return (byte[]) src.clone();
	}

	/**
	 * @param hex hexadecimal text, two digits per byte, either case
	 * @return the bytes
	 * @throws IllegalArgumentException if hex is malformed
	 */
	public static byte[] hexToByte(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Malformed hexadecimal string");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Malformed hexadecimal string");
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}

	/**
	 * @param data the bytes
	 * @return two lower-case hexadecimal digits per byte
	 */
	public static String byteToHex(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			buf.append(HEX[(data[i] >> 4) & 0x0f]);
			buf.append(HEX[data[i] & 0x0f]);
		}
		return buf.toString();
	}
}
