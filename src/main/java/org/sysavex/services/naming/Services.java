package org.sysavex.services.naming;

/**************************************************************************************************
 * This provide the set of constants relative to the service existing on a device. it means what is
 * effectively possible to ask to a device in particulary.
 **************************************************************************************************/
public final class Services
{
	/**
	 * Prevent any instantiation
	 */
	private Services(){}

	/* the constants */
	public static final int REPLICATION       		=   0;
	/**
	 * Combined services have their own value rather than OR-ed bits: REPLICATION_EXCHANGE is 4,
	 * not REPLICATION | EXCHANGE, so compare for equality and never test with masks.
	 */
	public static final int EXCHANGE			 		=   1;
	public static final int SHARING			      =   2;
	public static final int SECURE_EXCHANGE       =   3;
	public static final int REPLICATION_EXCHANGE  =   4;
	public static final int SHARING_EXCHANGE      =   5;
	public static final int REPLICATION_SECURE_EXCHANGE       =   6;
	public static final int SHARING_SECURE_EXCHANGE       =   7;
	public static final int SYNC					      =   8;
}
