package org.sysavex.connect;

import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.Base64;

public class VideoResource 
{
	private IBIURL videoIbiURL;
	
	private IbiReceiver videoReceiver;

	public VideoResource()
	{
	//initialize SYSAVEX IOT environment with a temporary entity
	SysavexInit.getInstance().start(new Object[]{"client@connect.org","connect",null});

	try {
		
		//create a new IBIURL for the video source
		videoIbiURL = new IBIURL("ibiurl","*","*","*","Streaming","*");
		
	} catch (Exception e) {
		e.printStackTrace();
	}	
}
	
//return the video source URL if resolved, null otherwise
public String getVideoResource()
{
	try {
		//resolve the URL will give us the SYSAVEX url of the video resource
		String ibiurlStr = ((ResolvInfo)SysavexInit.getInstance().getNamingManager().solveMultipleDestinations(videoIbiURL, 4, false).get(0)).getIbiurlStr();
		IBIURL ibiurl = new IBIURL(ibiurlStr);
		return new String(Base64.decode(ibiurl.getPath()));
	} catch (Exception e) {
		return null;
	}
}

public static void main(String args[])
{
	// register a video source
	RegisterVideoSource regVideo = new RegisterVideoSource("test12345.345.34/http");
	
	//wait a bit
	try {
		// Gives the registration time to become resolvable before the lookup.
		Thread.sleep(3000);
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	
	//now ask for the video reference
	System.out.println(regVideo.getVideoResource());
	
	}

}
