package org.sysavex.sdp.config;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.sysavex.utils.DataBuffer;

public class NetworkMessageDecodeTest {

	/**
	 * A reply read from a socket that holds no message is reported as undecodable, so that
	 * IbiSender.sendRequestResponse goes on to wait for the response on its own receiver.
	 */
	@Test
	public void anUndecodableBufferIsReportedAsSuch() {
		byte[] noMessage = "no message".getBytes();
		assertFalse(new NetworkMessageXml().decode(new DataBuffer(noMessage)));
		assertFalse(new NetworkMessageBin().decode(new DataBuffer(noMessage)));
	}
}
