package org.sysavex.broker.common;

import java.util.Date;

/**
 * <p>
 * Title: Class IbiTopicEvent
 * </p>
 * 
 * <p>Description: An event published on a topic</p>
 * 
 */

public class IbiTopicEvent {

	private String name;
	private String description;
	/* Event content (may be null) */
	private byte[] data;
	private String type = "";
	private String registredID = "";
	private String publisher = "";
	private String relatedTopicID = "";
	private String location = "";
	/* 1 for a resource event */
	private int eventCategory = 0;
	private EventDuration eventDuration = EventDuration.hour;
	private Date publicationDate = new Date();


	/**
	 * Build an event. Other strings are "", the duration is one hour and the publication date is now.
	 * 
	 * @param name the event name
	 * @param description the event description
	 * @param data the event content
	 */
	public IbiTopicEvent(String name, String description, byte[] data) {
		this.name = name;
		this.description = description;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public byte[] getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getRelatedTopicID() {
		return relatedTopicID;
	}

	public void setRelatedTopicID(String relatedTopicID) {
		this.relatedTopicID = relatedTopicID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getEventCategory() {
		return eventCategory;
	}

	public void setEventCategory(int category) {
		this.eventCategory = category;
	}

	public EventDuration getEventDuration() {
		return eventDuration;
	}

	public void setEventDuration(EventDuration duration) {
		this.eventDuration = duration;
	}

	public Date getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(Date date) {
		this.publicationDate = date;
	}

}
