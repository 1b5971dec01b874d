package org.sysavex.connect;

import java.util.Vector;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.Base64;
import org.sysavex.utils.DataBuffer;

/**
 * Announces a video URL by listening on an IBIURL whose last field is the Base64 form of that URL.
 * The callbacks below do nothing and refuse every sender.
 */
public class RegisterVideoSource implements ReceiverListener
{
	private IBIURL videoIbiURL;
	
	private IbiReceiver videoReceiver;

	public RegisterVideoSource(String videoURL)
	{
	//initialize SYSAVEX IOT environment with a temporary entity
	SysavexInit.getInstance().start(new Object[]{"video@connect.org","connect",null});

	try {
		
		//encode the video URL in base64 and strip CR and LF from the result
		String encodedVideoURL = Base64.encode(videoURL.getBytes ()).replaceAll("\n", "").replaceAll("\r", "");
		
		//create a new IBIURL for the video source
		videoIbiURL = new IBIURL("ibiurl","video@connect.org","PC","DRONE","Streaming",encodedVideoURL);
		
		//listen on this IBIURL to show that the source exists
		videoReceiver = SysavexInit.getInstance().getCommunicationManager().createReceiver(videoIbiURL, new CommunicationOptions(),SysavexInit.getInstance().getProxyURL(), this);
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	
//return the video source URL, an empty string if none is registered, null on error
public String getVideoResource()
{
	// Only the first resolved entry is decoded, so with several sources the result follows the
	// order the naming manager returns. Any exception, such as an unparsable entry or bad Base64,
	// gives null.
	try {
		//create an ibiurl with wildcard (*)
		IBIURL videoFilter = new IBIURL("ibiurl","video@connect.org","PC","DRONE","Streaming","*");
		
		//resolve the URL will give us the list of resolved URLs
		Vector ibiurlStrs = SysavexInit.getInstance().getNamingManager().solveMultipleDestinations(videoFilter, 4,false);
		
		//get the first one
		if(ibiurlStrs.size() > 0) {
			String ibiurlStr = ((ResolvInfo)ibiurlStrs.get(0)).getIbiurlStr();
			IBIURL ibiurl = new IBIURL(ibiurlStr);
			return new String(Base64.decode(ibiurl.getPath()));
		} else
			return "";
	} catch (Exception e) {
		return null;
	}
}

/**
 * Stops the receiver first, then terminates the SysavexInit instance shared through getInstance().
 */
public void Unregister()
{
	videoReceiver.stop();
	//terminate the SYSAVEX IOT environment	
	SysavexInit.getInstance().terminate();
}

@Override
public void connectionStatus(IbiReceiver receiver, int statusCode) {
	
}

@Override
public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int requestId, int senderConnectionId, byte[] data) {
	return null;
}

@Override
public void receivedMessageData(IbiReceiver receiver, String senderId, int requestId, DataBuffer data) {
	
}

@Override
public boolean acceptSenderConnection(IbiReceiver receiver, String senderID) {
	// Refusing every connection leaves the receiver only to make the IBIURL resolvable.
	return false;
}

}
