/*
 * Holds an event filter's criteria as strings, one per event attribute, each empty by default. The
 * pattern helpers pass a value through StringUtils.escapeRegExpChar, wrap it in fixed pattern text
 * and store it through specific, which picks the field by an ATT_IBIEVENT_ code. The publication
 * date instead holds a marker ($- before, $+ after, $= at) followed by milliseconds. toString
 * serialises the filter through BrokerUtils, whose loader restores every field.
 */
package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.utils.StringUtils;

public class IbiEventFilter implements IbiBrokerFilterInter{
	
	/**
	 * Codes accepted by specific and the pattern helpers. Location and publication date have no
	 * code, and any other number is ignored because the switch has no default.
	 */
	public static final int ATT_IBIEVENT_NAME = 0;
	public static final int ATT_IBIEVENT_PUBLISHER = 1;
	public static final int ATT_IBIEVENT_TOPIC_ID = 2;
	public static final int ATT_IBIEVENT_DESCRIPTION = 3;
	public static final int ATT_IBIEVENT_REGISTRED_ID = 4;
	public static final int ATT_IBIEVENT_TYPE = 5;
	
	private String description;
	private String name;
	private String publisher;
	private String registredID;
	private String topicID;
	private String publicationDate;
	private String location;
	private String type;
	
	public IbiEventFilter() {
		super();
		this.description="";
		this.name="";
		this.publisher="";
		this.registredID="";
		this.topicID="";
		this.publicationDate="";
		this.location="";
		this.type="";
	}
	
	public void any(int attribute)
	{
		// Stores the bare fixed tail that startsWith and contains also append, replacing whatever
		// the attribute held.
		this.specific(attribute, "*[.\n\r]*");
	}
	
	public void specific(int attribute,String value)
	{
		switch(attribute)
		{
			case ATT_IBIEVENT_NAME:
				this.name=value;
				break;
			case ATT_IBIEVENT_PUBLISHER:
				this.publisher=value;
				break;
			case ATT_IBIEVENT_TOPIC_ID:
				this.topicID=value;
				break;
			case ATT_IBIEVENT_DESCRIPTION:
				this.description=value;
				break;
			case ATT_IBIEVENT_REGISTRED_ID:
				this.registredID=value;
				break;
			case ATT_IBIEVENT_TYPE:
				this.type=value;
				break;
			
		}
	}
	
	/**
	 * For example, startsWith(ATT_IBIEVENT_NAME, v) stores *^ followed by the escaped v and the
	 * same tail any uses.
	 */
	public void startsWith(int attribute,String value)
	{
		value = StringUtils.escapeRegExpChar(value);
		String regExp = "*^"+value+"[.\n\r]*";
		this.specific(attribute, regExp);
	}
	
	public void endsWith(int attribute,String value)
	{
		value = StringUtils.escapeRegExpChar(value);
		// The escaped value goes last and is followed by $.
		String regExp = "*[.\n\r]*"+value+"$";
		this.specific(attribute, regExp);
	}
	
	public void contains(int attribute,String value)
	{
		value= StringUtils.escapeRegExpChar(value);
		// The escaped value sits between two copies of the fixed tail.
		String regExp = "*[.\n\r]*"+value+"[.\n\r]*";
		this.specific(attribute, regExp);
	}
	
	/**
	 * Each date helper overwrites the single publication date field, so only the last before,
	 * after or at call counts. For example, setsBefore(new Date(5000)) stores $-5000, and the long
	 * overloads store the same text from raw milliseconds.
	 */
	public void setsBefore(Date date)
	{
		this.publicationDate="$-"+date.getTime();
	}
	
	public void setsAfter(Date date)
	{
		this.publicationDate="$+"+date.getTime();
	}
	
	public void setsAt(Date date)
	{
		this.publicationDate="$="+date.getTime();
	}
	
	public void setsBefore(long dateMS)
	{
		this.publicationDate="$-"+dateMS;
	}
	
	public void setsAfter(long dateMS)
	{
		this.publicationDate="$+"+dateMS;
	}
	
	public void setsAt(long dateMS)
	{
		this.publicationDate="$="+dateMS;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPublisher() {
		return publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	public String getRegistredID() {
		return registredID;
	}
	public void setRegistredID(String registredID) {
		this.registredID = registredID;
	}
	public String getTopicID() {
		return topicID;
	}
	public void setTopicID(String topicsID) {
		this.topicID = topicsID;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(Date publicationDate) {
		// Stores bare milliseconds with no marker; for example, 5000 rather than $=5000.
		this.publicationDate = ""+publicationDate.getTime();
	}
	
	/**
	 * Takes the text as it is, marker included; BrokerUtils uses it when loading, from the same
	 * package.
	 */
	protected  void setPublicationDate(String publicationDate) {
		this.publicationDate = publicationDate;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public String toString()
	{
		// The XML form produced here is what BrokerUtils.loadIbiEventFilterFromXMLString reads
		// back.
		return BrokerUtils.createIbiEventFilterXMLString(this);
	}

}
