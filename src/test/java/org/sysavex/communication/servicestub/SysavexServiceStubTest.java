package org.sysavex.communication.servicestub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;

public class SysavexServiceStubTest {

	/**
	 * A service stub as an application writes one: its request goes as the multipart part "xml"
	 * to an operation path below the servlet.
	 */
	static class LoginStub extends SysavexServiceStub {
		NetworkMessageXml login(String user) throws Exception {
			NetworkMessageXml request = new NetworkMessageXml();
			request.setMsgType(NetworkMessage.MSG_TYPE_REQUEST);
			request.setMsgOperation("StartSessionLogin");
			request.addPayload("userLogin", user);
			request.addPayload("userPassword", "pw");
			CommonHttpInterface conn = openConnection("/login");
			try {
				return sendRequestResponse(conn, buildMultipartMessageString(request));
			} finally {
				closeConnection(conn);
			}
		}
	}

	@Test
	public void sendsMultipartRequestAndReadsTheReply() throws Exception {
		LoginStub stub = new LoginStub();
		stub.selectServerAddress(StandIn.url("").substring("http://".length()), "/repository");
		NetworkMessageXml reply = stub.login("carol");
		assertEquals(NetworkMessage.MSG_TYPE_RESPONSE, reply.getMsgType());
		assertEquals("StartSessionLogin", reply.getMsgOperation());
		assertTrue(reply.getPayload("sessionId").matches("[0-9]+"));
	}
}
