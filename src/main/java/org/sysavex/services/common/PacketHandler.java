package org.sysavex.services.common;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Support class to reconstruct a single contiguous array from all the packets.
 * Multiple file and multiple instances from those files can be interleaved in
 * the packets for multiple applications. This class examines the packets with
 * the messages but with the same instances stored through an indexing. Each
 * packet contains the entire filename.
 * 
 */
public class PacketHandler {

    private Packet packet;

    /**
 * This is the hashtable that contains the contiguous string representing the
     * file.
 */
    private Hashtable storage = new Hashtable();

    /** This is the gathering point of the packets for the same file */
    private Hashtable index = new Hashtable();

	/** Out of orders packets which missed its corresponding filename */
	private Stack outOfOrder = new Stack();

	/**
	 * Packets are handled on arrival. Data for an instance whose FILE_NAME has not arrived yet is
	 * parked until getStorage.
	 */
	public void setPacket(Packet newPacket) {
		this.packet = newPacket;
		examinePacket(packet);
	}
	
	
	/**
	 * Retries parked packets first, so a late FILE_NAME is still honoured. The table maps each
	 * file name to the bytes gathered so far.
	 */
	public Hashtable getStorage() {
		finishReceiving();
		return storage;
	}

	private void finishReceiving() {
		if (outOfOrder.empty()) {
			return;
		} else {
			// Packets still lacking their filename are re-queued for a later call
			Stack pending = outOfOrder;
			// outOfOrder is replaced before replaying, so packets that examinePacket parks again go to
			// the new stack and this loop still ends.
			outOfOrder = new Stack();
			while (!pending.empty()) {
				examinePacket((Packet) pending.remove(0));
			}
		}
	}

    private void examinePacket(Packet packet) {
        // Message ids other than FILE_NAME and FILE_DATA are ignored.
        switch (packet.getMessageId()) {
			/** build the index table and store the name of the file */
            case Message.FILE_NAME:
            // A repeated FILE_NAME for the same name resets its stored bytes to empty.
            storage.put(new String(packet.getData()), new byte[0]);
            // Keyed by instance so data packets find their file; a later FILE_NAME with the same
            // instance remaps it.
            index.put((Integer.valueOf("" + packet.getInstance())), new String(
                    packet.getData()));
            break;

			/** append byte[] representation of the file */
            case Message.FILE_DATA:
            if (index.containsKey(Integer.valueOf(""
                    + packet.getInstance()))) {
                String key = (String) index.get((Integer.valueOf(""
                        + packet.getInstance())));
				byte[] currentData = (byte[]) storage.get(key);
				byte[] newData = new byte[currentData.length
						+ packet.getData().length];
				System.arraycopy(currentData, 0, newData, 0,
                        currentData.length);
				System.arraycopy(packet.getData(), 0, newData,
                        currentData.length, packet.getData().length);
                storage.put(key, newData);
			} else {
				outOfOrder.push(packet);
			}
			break;
		}
	}

}
