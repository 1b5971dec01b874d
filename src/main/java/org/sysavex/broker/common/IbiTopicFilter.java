package org.sysavex.broker.common;

/**
 * <p>
 * Title: Class IbiTopicFilter
 * </p>
 * 
 * <p>Description: Filter values on the fields of a topic</p>
 * 
 */

public class IbiTopicFilter {

	private String name;
	private String registredID;
	private String publisher;
	private String type;
	private String location;
	private String registrationDate;


	/**
	 * Build an empty filter: every field is ""
	 */
	public IbiTopicFilter() {
		this.name = "";
		this.registredID = "";
		this.publisher = "";
		this.type = "";
		this.location = "";
		this.registrationDate = "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRegistredID() {
		return registredID;
	}

	public void setRegistredID(String registredID) {
		this.registredID = registredID;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getRegistrationDate() {
		return registrationDate;
	}

	/**
	 * Package access lets BrokerUtils restore a serialized value as it is, e.g. "$-1000".
	 */
	void setRegistrationDate(String value) {
		this.registrationDate = value;
	}

}
