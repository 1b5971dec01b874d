package org.sysavex.broker.common;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * <p>Title: Class IbiResourceEvent</p>
 *
 * <p>Description: Internal representation of resource history</p>
 * 
 */

public class IbiResourceEvent {

	private static final IbiLoggerInterface LOG = Log.getLog(NotifierManager.class.getName());

	/* The current resource's history*/
	private IbiTopicEvent event;

	/**
	 * Build a resource event object wrapping the given topic event
	 * 
	 * @param event the current event
	 */
	protected IbiResourceEvent(IbiTopicEvent event){
		// The topic event reference is kept as given. Every getter reads from it on each call.
		this.event=event;
	}


	/**
	 * Get the resource's UID related to the current event
	 * 
	 * @return the resource's UID
	 */
	public String getResourceUID(){
		// All getters return null unless the wrapped event has category 1.
		if (!isResourceTopicEvent()) return null;
		return event.getRelatedTopicID();
		}


	/**
	 * Get the resource's name of the resource related to the current event
	 * 
	 * @return the resource's name or null if the event is not a resource event
	 */
	public String getResourceName(){
		if (!isResourceTopicEvent()) return null;
		return event.getName();
	}
	
	
	/**
	 * Get the publisher of the current event
	 * 
	 * @return the publisher login
	 */
	public String getPublisher(){
		if (!isResourceTopicEvent()) return null;
		return event.getPublisher();
		}


	/**
	 * Get the IbiResource object contained into the current event
	 * 
	 * @return the IbiResource that is contained into the current event or null if none
	 */
	public IbiResource getRelatedResourceTopic(){
		if (!isResourceTopicEvent()) return null;
		// The no-arg constructor leaves the states list null, so setCurrentState later derives it
		// from the parsed params.
		IbiResource resource= new IbiResource();
		try {
			// The event payload is decoded as UTF-8 before parsing. Java always supports UTF-8, so
			// the catch is a formality.
			DiscoveryUtils.loadFromXML(resource, new String(event.getData(),"UTF-8"));			
		}
		catch (UnsupportedEncodingException e){
			LOG.error("Unable to decode the IbiResurceEvent of the event of resource UID : "+event.getRelatedTopicID());
			return null;
		}
		
		return resource;
	}
	
	
	/**
	 * Get the update date of the current event related to the resource
	 * 
	 * @return the update date of the current event or null if the event is not a resource event
	 */
	public Date getUpdateDate(){
		if (!isResourceTopicEvent()) return null;
		return event.getPublicationDate();
	}


/*-----------------------------------Private Methods---------------------------------------------*/

	/**
	 * Check the category of the current event related to the resource
	 * 
	 * @return true if the event is a generic resource event, false otherwise
	 */
	private boolean isResourceTopicEvent(){
		// Must stay equal to the category that IbiResource.subscribe sets on resource topics.
		return event.getEventCategory() == 1; // resource event category
	}
	

}
