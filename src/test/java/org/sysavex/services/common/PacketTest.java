/*
 * Checks that a Packet keeps its header fields and data through getBytes and createPacket, and
 * that PacketHandler joins FILE_NAME and FILE_DATA packets into file contents stored under the
 * file name. decode passes each packet through its bytes, so the handler gets what a receiver
 * would get.
 */
package org.sysavex.services.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class PacketTest {

	@Test
	public void packetsEncodeDecodeAndJoinIntoFiles() {
		Packet sent = new Packet(7, "device-a", "device-b", Message.FILE_DATA, 3, -2, new byte[] { 1, 2 });
		byte[] bytes = sent.getBytes();
		// The encoded packet is the fixed header plus the data, here 2 bytes.
		assertEquals(PacketConstants.HEADER_LENGTH + 2, bytes.length);
		Packet received = new Packet();
		received.createPacket(bytes);
		assertEquals(7, received.getServiceId());
		assertEquals("device-a", received.getSourceId());
		assertEquals("device-b", received.getDestId());
		assertEquals(Message.FILE_DATA, received.getMessageId());
		assertEquals(3, received.getCounter());
		// The instance -2 comes back as -2, so the field keeps its sign.
		assertEquals(-2, received.getInstance());
		assertArrayEquals(new byte[] { 1, 2 }, received.getData());

		PacketHandler handler = new PacketHandler();
		// instance 2 sends its data before its name: it is joined, in the order sent, when the storage is read
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_DATA, 0, 2, "la".getBytes())));
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_DATA, 1, 2, "te".getBytes())));
		// Instance 1's packets arrive interleaved with instance 2's, so the handler must group
		// packets by instance, not by arrival order.
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_NAME, 0, 1, "one.txt".getBytes())));
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_DATA, 1, 1, "hello ".getBytes())));
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_NAME, 0, 2, "two.txt".getBytes())));
		handler.setPacket(decode(new Packet(7, "a", "b", Message.FILE_DATA, 2, 1, "world".getBytes())));
		// Two files result: one.txt as "hello " plus "world", and two.txt as "la" plus "te".
		Hashtable files = handler.getStorage();
		assertEquals(2, files.size());
		assertEquals("hello world", new String((byte[]) files.get("one.txt")));
		assertEquals("late", new String((byte[]) files.get("two.txt")));
	}

	private static Packet decode(Packet packet) {
		Packet res = new Packet();
		res.createPacket(packet.getBytes());
		return res;
	}
}
