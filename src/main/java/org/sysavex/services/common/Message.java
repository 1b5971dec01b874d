/*
 * Integer codes placed in a Packet's message field; PacketHandler treats FILE_NAME as naming a
 * file for an instance and FILE_DATA as bytes to append to that file, and ignores every other
 * code. The values are sparse, so a code's number is what travels in the header, not its position
 * in this list.
 */
package org.sysavex.services.common;

/**
 * Message identifiers carried in packets.
 * 
 */
public final class Message {

	/**
	 * Holds only static codes; the private constructor keeps the class from being instantiated.
	 */
	private Message() {
    }

    public static final int FILE_NAME = 0;

	public static final int FILE_DATA = 1;

	public static final int FILE_LIST = 2;

    public static final int FOLDER_FILE_NAME = 3;

	public static final int FOLDER_FILE_DATA = 4;

	public static final int FOLDER_LIST = 5;

	public static final int VERSION_TABLE = 6;

	public static final int REPLICATION_RESPONSE = 9;

	public static final int SHARING_RESPONSE = 10;

	public static final int DOWNLOAD_LIST = 12;

	public static final int FOLDER_FILE_LIST = 13;

	public static final int SYNC_RESPONSE = 14;

	/**
	 * Codes in the 20s, 40s and 60s share one scheme: ALL and MIN kinds, each with a SECURE
	 * variant, with INIT codes first and each OVER code four above its INIT code.
	 */
	public static final int SYNC_ALL_INIT = 20;

	public static final int SYNC_ALL_SECURE_INIT = 21;

	public static final int SYNC_MIN_INIT = 22;

	public static final int SYNC_MIN_SECURE_INIT = 23;

	
	public static final int SENDER_SYNC_ALL_OVER = 24;
	
	public static final int SYNC_ALL_SECURE_OVER = 25;
	
	public static final int SYNC_MIN_OVER = 26;
	
	public static final int SYNC_MIN_SECURE_OVER = 27;
	
	public static final int RECEIVER_SYNC_ALL_OVER = 28;
	
	public static final int EXCHANGE_ALL_INIT = 40;

	public static final int EXCHANGE_ALL_SECURE_INIT = 41;

	public static final int EXCHANGE_MIN_INIT = 42;

	public static final int EXHCANGE_MIN_SECURE_INIT = 43;

	public static final int EXCHANGE_ALL_OVER = 44;

	public static final int EXCHANGE_ALL_SECURE_OVER = 45;

	public static final int EXCHANGE_MIN_OVER = 46;

	public static final int EXCHANGE_MIN_SECURE_OVER = 47;

	public static final int SHARE_ALL_INIT = 60;

	public static final int SHARE_ALL_SECURE_INIT = 61;

	public static final int SHARE_MIN_INIT = 62;

	public static final int SHARE_MIN_SECURE_INIT = 63;

	public static final int SHARE_ALL_OVER = 64;

	public static final int SHARE_ALL_SECURE_OVER = 65;

	public static final int SHARE_MIN_OVER = 66;

	public static final int SHARE_MIN_SECURE_OVER = 67;
	
	/**
	 * Codes 68 to 71 stand outside the INIT and OVER scheme.
	 */
	public static final int REQUEST_TO_SYNC = 68;
	
	public static final int CLEAR_TO_SYNC = 69;
	
	public static final int NOT_CLEAR_TO_SYNC = 70;
	
	public static final int CHECK_CONNECTION = 71;
}
