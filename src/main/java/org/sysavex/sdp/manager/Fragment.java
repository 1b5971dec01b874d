/*
 * Splits outgoing byte buffers into header-prefixed fragments and rebuilds incoming messages from
 * them. All state sits in four static tables shared by every caller, and each access to them holds
 * the monitor of the fragments table. Incoming data enters through processIncomingFragment, which
 * checks the header, stores a copy and purges expired messages. Callers then use isComplete or
 * getMessage; getMessage joins the payloads and clears every entry for that message id.
 */
package org.sysavex.sdp.manager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

final public class Fragment {

	/**
	 * Every fragment but the last carries exactly this many bytes, because getMessage writes
	 * fragment x at offset x * MAX_PAYLOAD_SIZE.
	 */
	private final static int MAX_PAYLOAD_SIZE = 1000;
	
	private final static int MAX_FRAG_TTL_SECONDS = 60;
	
	private final static IbiLoggerInterface LOG = Log.getLog(Fragment.class
			.getName());

	/**
	 * Keyed by the string "msgId_fragId_maxFrag"; the other three tables are keyed by the Integer
	 * message id and hold the fragment count, sender address and time of the last stored fragment.
	 */
	private static Hashtable fragments = new Hashtable();
	private static Hashtable nbfragments = new Hashtable();
	private static Hashtable ipsenders = new Hashtable();
	private static Hashtable timestamps = new Hashtable();

	private Fragment() {
	}

	/**
	 * The header holds four ints at offsets 0, 4, 8 and 12: message id, fragment index, payload
	 * size and fragment count; the payload starts at HEADER_SIZE.
	 */
	private static final int HEADER_OFFSET_MSGID = 0;
	private static final int HEADER_OFFSET_FRAGNB = 4;
	private static final int HEADER_OFFSET_FRAGSZ = 8;
	private static final int HEADER_OFFSET_FRAGTOT = 12;
	private static final int HEADER_SIZE = 16;
	
	public static final int NULL_IP_ADDR = 0;
	
	
	/**
	 * store a fragment with its msg id, fragment number, fragment count and sender addr
	 * 
	 * @param buf
	 * @param msgId
	 * @param fragId
	 * @param maxFrag
	 * @param ipaddr
	 */
	public static void putFragment(byte[] buf, int msgId, int fragId,
			int maxFrag, int ipaddr) {
		// Because maxFrag is part of the key, fragments that claim different counts for one
		// message never satisfy the same completeness check. A repeated key is ignored and the
		// first copy is kept; each new key refreshes the message's timestamp, count and sender.
		String id = msgId + "_" + fragId + "_" + maxFrag;
		synchronized (fragments) {
			if (!fragments.containsKey(id)) {
				fragments.put(id, buf);
				timestamps.put(new Integer("" + msgId), new Long(
						System.currentTimeMillis()));
				nbfragments.put(new Integer("" + msgId), new Integer(""
						+ maxFrag));
				ipsenders.put(new Integer("" + msgId), new Integer("" + ipaddr));
				if (Log.DEBUG_MODE)
					LOG.trace("put ip sender for msg id " + msgId);
			}
		}
	}

	public static Vector fragmentData(byte[] buf, int msgId, int ipaddr) {
		Vector res = new Vector();
		int totalSize = buf.length;
		// Rounds up: 2500 bytes gives 2, then 2 * 1000 < 2500 makes it 3 fragments of 1000, 1000
		// and 500 bytes.
		int maxFrag = totalSize / MAX_PAYLOAD_SIZE;
		if (maxFrag * MAX_PAYLOAD_SIZE < totalSize)
			maxFrag++;
		for (int x = 0; x < maxFrag - 1; x++) {
			byte[] tmpbuf = new byte[MAX_PAYLOAD_SIZE + HEADER_SIZE];
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_MSGID, msgId);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGNB, x);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGSZ, MAX_PAYLOAD_SIZE);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGTOT, maxFrag);
			for (int y = 0; y < MAX_PAYLOAD_SIZE; y++) {
				tmpbuf[HEADER_SIZE + y] = buf[y + x * MAX_PAYLOAD_SIZE];
			}
			res.addElement(tmpbuf);
		}
		// The last fragment takes the remainder, 2500 - 2000 = 500 bytes in the example above.
		int lastIndex = (maxFrag - 1) * MAX_PAYLOAD_SIZE;
		byte[] tmpbuf = new byte[totalSize - lastIndex + HEADER_SIZE];
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_MSGID, msgId);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGNB, maxFrag - 1);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGSZ, totalSize - lastIndex);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGTOT, maxFrag);
		for (int y = 0; y < totalSize - lastIndex; y++) {
			tmpbuf[HEADER_SIZE + y] = buf[y + lastIndex];
		}
		res.addElement(tmpbuf);

		return res;
	}

	public static boolean isComplete(int msgId) {
		boolean found = true;
		synchronized (fragments) {
			// Expired messages are purged first, so a message older than the TTL reports false.
			removeOldFragments();
			Object tmpFragment = nbfragments.get(new Integer("" + msgId));
			if (tmpFragment == null) {
				return false;
			}
			int maxFrag = ((Integer) tmpFragment).intValue();
			for (int x = 0; x < maxFrag; x++) {
				String id = msgId + "_" + x + "_" + maxFrag;
				if (!fragments.containsKey(id)) {
					found = false;
					break;
				}
			}
			return found;
		}
	}

	public static int senderIP(int msgId) {
		synchronized (fragments) {
			if (!ipsenders.containsKey(new Integer("" + msgId))) {
				if (Log.DEBUG_MODE)
					LOG.trace("could not find ip sender for msg id " + msgId);
				return NULL_IP_ADDR;
			}
			int ipaddr = ((Integer) ipsenders.get(new Integer("" + msgId)))
					.intValue();
			return ipaddr;
		}
	}

	public static byte[] getMessage(int msgId) {
		synchronized (fragments) {
			// isComplete takes the same monitor again; Java monitors are reentrant, so this does
			// not block.
			if (!isComplete(msgId)) {
				return null;
			}
			int maxFrag = ((Integer) nbfragments.get(new Integer("" + msgId)))
					.intValue();
			// The first pass sums the header sizes to allocate the result, and the second pass
			// copies each payload by its index.
			int totalSize = 0;
			for (int x = 0; x < maxFrag; x++) {
				String id = msgId + "_" + x + "_" + maxFrag;
				byte[] frag = (byte[]) fragments.get(id);
				int fragSize = Methods.byteArray2Int(frag, HEADER_OFFSET_FRAGSZ);
				totalSize += fragSize;
			}
			byte[] finalBuf = new byte[totalSize];
			for (int x = 0; x < maxFrag; x++) {
				String id = msgId + "_" + x + "_" + maxFrag;
				byte[] frag = (byte[]) fragments.get(id);
				int fragSize = Methods.byteArray2Int(frag, HEADER_OFFSET_FRAGSZ);
				for (int y = 0; y < fragSize; y++) {
					finalBuf[x * MAX_PAYLOAD_SIZE + y] = frag[HEADER_SIZE + y];
				}
				// Removing the fragments and all metadata means a later call for the same id
				// returns null.
				fragments.remove(id);
			}
			nbfragments.remove(new Integer("" + msgId));
			if (Log.DEBUG_MODE)
				LOG.trace("remove ip sender for  " + msgId);
			ipsenders.remove(new Integer("" + msgId));
			timestamps.remove(new Integer("" + msgId));
			return finalBuf;
		}
	}

	/**
	 * extract msg id, fragment id and fragment count from the header
	 * 
	 * @param data
	 * @return the message id for the fragment added
	 */
	public static int processIncomingFragment(byte[] data) {
		// get header

		int msgId = Methods.byteArray2Int(data, HEADER_OFFSET_MSGID);
		int fragId = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGNB);
		int maxFrag = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGTOT);
		int fragSize = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGSZ);
		// The address is never read from the data, so messages stored through this path record
		// NULL_IP_ADDR and senderIP returns it for them.
		int ipaddr = NULL_IP_ADDR;

		// A rejected fragment is not stored, but expired messages are still purged.
		if (!isValidHeader(data, fragId, maxFrag, fragSize)) {
			if (Log.DEBUG_MODE)
				LOG.trace("ignoring fragment with inconsistent header for msg id " + msgId);
			removeOldFragments();
			return msgId;
		}

		// The copy keeps the stored fragment independent of later writes to the caller's array.
		byte[] buf = new byte[data.length];
		System.arraycopy(data, 0, buf, 0, data.length);
		putFragment(buf, msgId, fragId, maxFrag, ipaddr);
		if (Log.DEBUG_MODE)
			LOG.trace("added fragment with id " + msgId + " and sender ip "
					+ ipaddr);
		// remove old messages
		removeOldFragments();
		return msgId;
	}

	private static boolean isValidHeader(byte[] data, int fragId, int maxFrag, int fragSize) {
		// The count must be positive, the index must be within it, and the size must lie between 0
		// and MAX_PAYLOAD_SIZE and fit in the data. Fragments before the last must be full, as
		// getMessage's offsets assume.
		if (maxFrag <= 0 || fragId < 0 || fragId >= maxFrag)
			return false;
		if (fragSize < 0 || fragSize > MAX_PAYLOAD_SIZE || data.length - HEADER_SIZE < fragSize)
			return false;
		if (fragId < maxFrag - 1 && fragSize != MAX_PAYLOAD_SIZE)
			return false;
		return true;
	}

	private static void removeOldFragments() {
		long currentTime = System.currentTimeMillis();
		// With a 60-second TTL, any message whose last fragment arrived more than 60000 ms ago is
		// removed.
		long oldestTime = currentTime - MAX_FRAG_TTL_SECONDS * 1000;
		synchronized (fragments) {
			if (Log.DEBUG_MODE)
				LOG.trace("checking old fragments out of " + timestamps.size()
						+ " must be after " + oldestTime);
			Enumeration e = timestamps.keys();
			while (e.hasMoreElements()) {
				Integer msgId = (Integer) e.nextElement();
				Long timeMsg = ((Long) timestamps.get(msgId));
				if (timeMsg < oldestTime) {
					if (Log.DEBUG_MODE)
						LOG.trace("removing fragments for msgid " + msgId
								+ " as timestamp " + timeMsg);
					// The trailing underscore keeps id 12 from matching keys of message 112.
					String prefix = msgId + "_";
					Vector staleIds = new Vector();
					Enumeration keys = fragments.keys();
					while (keys.hasMoreElements()) {
						String id = (String) keys.nextElement();
						if (id.startsWith(prefix))
							staleIds.addElement(id);
					}
					for (int x = 0; x < staleIds.size(); x++) {
						fragments.remove(staleIds.elementAt(x));
					}
					nbfragments.remove(msgId);
					timestamps.remove(msgId);
					if (Log.DEBUG_MODE)
						LOG.trace("remove ip sender for  " + msgId);
					ipsenders.remove(msgId);
					// The walk restarts from a fresh key enumeration after each removal, so it
					// continues over the table as it now stands.
					e = timestamps.keys();
				}
			}
		}
	}

}
