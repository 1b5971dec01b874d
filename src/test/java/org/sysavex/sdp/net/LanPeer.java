package org.sysavex.sdp.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoveryManager;

/**
 * The second process of NetDiscoveryLocalTest: starts the platform as "bob", registers two
 * resources of type args[0] in its store and on the LAN, first args[0] (before anything is relayed
 * that could carry an id of the same millisecond), then args[0]-2, prints READY with the UID of
 * args[0], then answers each name read on stdin with the versions its store holds under that name
 * ("FOUND v..."). Ends when stdin closes.
 */
public final class LanPeer {

	private LanPeer() {
	}

	public static void main(String[] args) {
		SysavexInit platform = SysavexInit.getInstance();
		try {
			platform.start(new Object[] { "bob", "secret", "device-b" });
			DiscoveryManager mgr = platform.getDiscoveryManager();
			ResourceDescription res = new ResourceDescription();
			res.setResName(args[0]);
			res.setResType(args[0]);
			ResourceDescription second = new ResourceDescription();
			second.setResName(args[0] + "-2");
			second.setResType(args[0]);
			String uid = mgr.registerResource(res, 60, 5);
			mgr.registerResource(second, 60, 5);
			System.out.println("READY " + uid);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			for (String name; (name = in.readLine()) != null;) {
				ResourceDescription request = new ResourceDescription();
				request.setResName(name);
				Vector found = mgr.discoverResource(request, 1, 4);
				StringBuffer line = new StringBuffer("FOUND");
				for (int i = 0; i < found.size(); i++) {
					line.append(' ').append(((ResourceDescription) found.get(i)).getVersion());
				}
				System.out.println(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		platform.terminate();
		System.exit(0);
	}
}
