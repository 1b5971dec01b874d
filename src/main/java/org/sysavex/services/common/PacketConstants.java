/*
 * Byte widths of the Packet header fields; HEADER_LENGTH, 216, is their sum 4+100+100+4+4+4 and
 * the payload's offset.
 */
package org.sysavex.services.common;

public final class PacketConstants {

	private PacketConstants() {
    }

	public static final int APP_ID_LENGTH = 4;
	
	public static final int MESSAGE_ID_LENGTH = 4;
	
	public static final int COUNTER_LENGTH = 4;
	
	public static final int INSTANCE_LENGTH = 4;

	public static final int SOURCE_ID_LENGTH = 100;

	public static final int DEST_ID_LENGTH = 100;

	public static final int HEADER_LENGTH = 216;
}
