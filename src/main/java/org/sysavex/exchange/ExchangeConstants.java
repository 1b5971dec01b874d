package org.sysavex.exchange;

/**
 * Constants of the file exchange protocol
 */
public interface ExchangeConstants {

	/** size of a transferred block, in bytes; both peers must use the same value */
	int BLOCKSIZE = 1024;
}
