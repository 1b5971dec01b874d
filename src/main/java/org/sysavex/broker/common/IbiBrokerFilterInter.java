package org.sysavex.broker.common;

import java.util.Date;

/**
 * <p>
 * Title: Interface IbiBrokerFilterInter
 * </p>
 * 
 * <p>Description: Filter conditions on the attributes and the date of broker items</p>
 * 
 */

public interface IbiBrokerFilterInter {

	/** Accept any value for the given attribute */
	void any(int attribute);

	/** Accept only the given value for the attribute */
	void specific(int attribute, String value);

	/** Accept values of the attribute starting with the given text */
	void startsWith(int attribute, String value);

	/** Accept values of the attribute ending with the given text */
	void endsWith(int attribute, String value);

	/** Accept values of the attribute containing the given text */
	void contains(int attribute, String value);

	/** Accept items dated before the given date */
	void setsBefore(Date date);

	/** Accept items dated after the given date */
	void setsAfter(Date date);

	/** Accept items dated at the given date */
	void setsAt(Date date);

	/** Accept items dated before the given time (epoch ms) */
	void setsBefore(long dateMS);

	/** Accept items dated after the given time (epoch ms) */
	void setsAfter(long dateMS);

	/** Accept items dated at the given time (epoch ms) */
	void setsAt(long dateMS);

}
