package org.sysavex.platform.contact.data;

/** store the components of an SMS message
 */
public class SMSContent {

	private String[] destinations;
	private String body;

	/**
	 * Fields start as an empty string and a zero-length array.
	 */
	public SMSContent()
	{
		destinations = new String[0];
		body = "";
	}


	public void setDestinations(String[] destinations)
	{
		// The array is copied; the getter returns the stored array itself.
		if (destinations!=null) {
			this.destinations = new String[destinations.length];
			System.arraycopy(destinations,0,this.destinations,0,destinations.length);
		} else { this.destinations = null; }
	}
	public String[] getDestinations()
	{
		return destinations;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
	public String getBody()
	{
		return body;
	}

}
