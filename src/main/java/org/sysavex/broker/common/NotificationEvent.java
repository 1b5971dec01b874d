package org.sysavex.broker.common;

/**
 * <p>
 * Title: Class NotificationEvent
 * </p>
 * 
 * <p>Description: An event notified for a topic</p>
 * 
 */

public class NotificationEvent {

	/* The notified event */
	private IbiTopicEvent event;
	/* Identifier of the topic the event belongs to */
	private String topicID;


	/**
	 * Build a notification
	 * 
	 * @param event the notified event
	 * @param topicID the identifier of the related topic
	 */
	public NotificationEvent(IbiTopicEvent event, String topicID) {
		this.event = event;
		this.topicID = topicID;
	}


	/**
	 * @return the notified event
	 */
	public IbiTopicEvent getEvent() {
		return event;
	}


	/**
	 * @return the identifier of the related topic
	 */
	public String getTopicID() {
		return topicID;
	}

}
