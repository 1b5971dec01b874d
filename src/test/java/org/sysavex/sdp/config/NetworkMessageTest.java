/*
 * Encodes messages with NetworkMessageXml and NetworkMessageBin and decodes them through each
 * input form. The forms are the encoded byte array, a DataBuffer, a stream and a slice of a larger
 * array. fill adds a text payload, a raw payload and one without a key. check asserts the header
 * fields and payloads that the decoded copy must hold.
 */
package org.sysavex.sdp.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.sysavex.utils.DataBuffer;

public class NetworkMessageTest {

	/**
	 * The raw bytes include a zero byte, 0xFF, XML markup and a newline, all of which must come
	 * back unchanged.
	 */
	private static final byte[] RAW = { 0, -1, '<', '&', 10 };

	@Test
	public void xmlMessageRoundTrips() {
		NetworkMessageXml decoded = new NetworkMessageXml();
		assertEquals(true, decoded.decode(fill(new NetworkMessageXml("7", "alice", "bob <b>", NetworkMessage.MSG_TYPE_REQUEST, "op")).encode()));
		check(decoded);
		// The keyless payload stays reachable by index, 2 being its place in add order.
		assertEquals("a null key is kept", "no key", decoded.getPayload(2));

		// A 10-byte start size is below the message length, yet encode succeeds and the whole
		// message decodes back.
		DataBuffer buffer = new DataBuffer(10);
		assertEquals(true, decoded.encode(buffer));
		NetworkMessageXml fromBuffer = new NetworkMessageXml();
		assertEquals(true, fromBuffer.decode(new ByteArrayInputStream(buffer.toArray())));
		check(fromBuffer);
		// A document whose root is not a message gives null.
		assertNull(NetworkMessageXml.readMessage("<Other/>".getBytes()));

		byte[] xml = decoded.encode();
		byte[] framed = new byte[xml.length + 8];
		System.arraycopy("<x/>".getBytes(), 0, framed, 0, 4);
		System.arraycopy(xml, 0, framed, 4, xml.length);
		// The message sits at offset 4, behind other markup and before four spare bytes, and only
		// the given slice is read.
		check(NetworkMessageXml.readMessage(framed, 4, xml.length));
		NetworkMessageXml unset = new NetworkMessageXml("8", "alice", null, NetworkMessage.MSG_TYPE_REQUEST, "op");
		// A null destination comes back as an empty string.
		assertEquals("an unset field stays unset", "", NetworkMessageXml.readMessage(unset.encode()).getDestinationId());
	}

	@Test
	public void binaryMessageRoundTrips() {
		NetworkMessageBin message = (NetworkMessageBin) fill(new NetworkMessageBin());
		message.setMsgId("7");
		message.setSenderId("alice");
		message.setDestinationId("bob <b>");
		message.setMsgType(NetworkMessage.MSG_TYPE_REQUEST);
		message.setMsgOperation("op");
		NetworkMessageBin decoded = new NetworkMessageBin();
		assertEquals(true, decoded.decode(message.encode()));
		check(decoded);

		DataBuffer buffer = new DataBuffer(200);
		assertEquals(true, message.encode(buffer));
		NetworkMessageBin fromBuffer = new NetworkMessageBin();
		assertEquals(true, fromBuffer.decode(buffer));
		check(fromBuffer);
		// A wrong start code makes decode return false instead of throwing.
		assertEquals("a wrong start code is refused", false, new NetworkMessageBin().decode(new byte[] { 0x10, 0x12, 0, 0 }));
	}

	private static NetworkMessage fill(NetworkMessage message) {
		message.addPayload("text", "h\u00e9llo & <tag>");
		message.addPayloadRaw("raw", RAW);
		message.addPayload(null, "no key");
		return message;
	}

	private static void check(NetworkMessage message) {
		assertEquals("7", message.getMsgId());
		assertEquals("alice", message.getSenderId());
		assertEquals("bob <b>", message.getDestinationId());
		assertEquals(NetworkMessage.MSG_TYPE_REQUEST, message.getMsgType());
		assertEquals("op", message.getMsgOperation());
		// The keyless payload counts as a parameter, which gives 3.
		assertEquals(3, message.getParameterCount());
		assertEquals("h\u00e9llo & <tag>", message.getPayload("text"));
		assertArrayEquals(RAW, message.getPayloadRaw("raw"));
	}
}
