/*
 * Converts the broker's events, topics, event filters, topic filters and notification events to
 * and from a small XML text, with one element per field under a fixed root. Each create method
 * appends the elements to a StringBuffer and passes string fields through escapeXml. Each matching
 * load method walks the children with a KXmlParser, collects values in locals and builds the
 * object once the root's end tag is reached. A notification nests a whole event: the event's XML
 * is UTF-8 encoded and Base64'd into one child, and the notification loader decodes it and calls
 * the event loader. A create method and its loader must agree on tag names, because loading
 * dispatches on the element name and does not depend on order.
 */
package org.sysavex.broker.common;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.sysavex.utils.Base64;

public class BrokerUtils {
	
	// Event
	public static final String IBIEVENT_TAG="IbiEvent";
	public static final String IBITOPIC_TAG="IbiTopic";
	public static final String IBITOPIC_FILTER_TAG="IbiTopicFilter";
	public static final String IBIEVENT_FILTER_TAG="IbiEventFilter";
	public static final String IBINOTIFICATION_EVENT_TAG="IbiNotificationEvent";
	/**
	 * The child tag names from here on are shared by several element kinds. A loader tells them
	 * apart only by which root it required, so one name can carry different fields, as Owner does
	 * for a topic's owner and a topic filter's publisher.
	 */
	public static final String NAME_TAG="Name";
	public static final String TYPE_TAG="Type";
	public static final String CATEGORY_TAG="Category";
	public static final String DURATION_TAG="Duration";
	/**
	 * Tag text is part of the wire format as it stands. Changing it here changes writer and loader
	 * together, but XML already stored or sent with the old text would then no longer match.
	 */
	public static final String REGISTRED_ID_TAG="RegistredID";
	public static final String OWNER_TAG="Owner";
	public static final String PUBLISHER_TAG="Publisher";
	public static final String RELATED_TOPIC_TAG="RelatedTopic";
	public static final String DESC_TAG="Description";
	public static final String LOCATION_TAG="Location";
	public static final String DATA_TAG="Data";
	
	/**
	 * Also used by the topic filter for its registration date, which the topic filter loader maps
	 * back to setRegistrationDate.
	 */
	public static final String PUBLICATION_DATE_TAG="PublicationDate";
	public static final String REGISTRATION_DATE_TAG="RegistrationDate";
	
	
	//Topic
	public static final String READ_ACCESS_TAG = "readAccessForALL";
	public static final String WRITE_ACCESS_TAG = "writeAccessForALL";
	
	/**
	 * Escapes &, < and >, and a carriage return, which XML readers would otherwise read back as a
	 * line feed (the filters' regular expressions hold one). Quotes are left as they are, so
	 * the result must not be placed in an attribute. A null value returns null, and
	 * StringBuffer.append then writes the four letters "null", which the loaders read back as that
	 * literal string.
	 */
	private static String escapeXml(Object value)
	{
		if(value == null)
			return null;
		String text = value.toString();
		StringBuffer escaped = new StringBuffer(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '&') escaped.append("&amp;");
			else if(c == '<') escaped.append("&lt;");
			else if(c == '>') escaped.append("&gt;");
			else if(c == '\r') escaped.append("&#13;");
			else escaped.append(c);
		}
		return escaped.toString();
	}
	
	/**
	 * Fields go out in a fixed order with a newline after each element; the newlines are
	 * whitespace that the loader's nextTag skips. A null string field is written as the text null
	 * and comes back as that literal string. The event needs a non-null duration and publication
	 * date, since both are dereferenced without a check.
	 */
	public static String createIbiEventXMLString(IbiTopicEvent ibiEvent)
	{
		StringBuffer result = new StringBuffer();
		result.append("<"+BrokerUtils.IBIEVENT_TAG+">\n");
		result.append("<"+BrokerUtils.NAME_TAG+">");
		result.append(escapeXml(ibiEvent.getName()));
		result.append("</"+BrokerUtils.NAME_TAG+">\n");
		result.append("<"+BrokerUtils.TYPE_TAG+">");
		result.append(escapeXml(ibiEvent.getType()));
		result.append("</"+BrokerUtils.TYPE_TAG+">\n");
		result.append("<"+BrokerUtils.REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiEvent.getRegistredID()));
		result.append("</"+BrokerUtils.REGISTRED_ID_TAG+">\n");
		result.append("<"+BrokerUtils.PUBLISHER_TAG+">");
		result.append(escapeXml(ibiEvent.getPublisher()));
		result.append("</"+BrokerUtils.PUBLISHER_TAG+">\n");
		result.append("<"+BrokerUtils.CATEGORY_TAG+">");
		// Category is an int, written in decimal without escaping and read back with
		// Integer.parseInt; for example, 3 becomes <Category>3</Category>.
		result.append(""+ibiEvent.getEventCategory());
		result.append("</"+BrokerUtils.CATEGORY_TAG+">\n");
		result.append("<"+BrokerUtils.DESC_TAG+">");
		result.append(escapeXml(ibiEvent.getDescription()));
		result.append("</"+BrokerUtils.DESC_TAG+">\n");
		result.append("<"+BrokerUtils.RELATED_TOPIC_TAG+">");
		result.append(escapeXml(ibiEvent.getRelatedTopicID()));
		result.append("</"+BrokerUtils.RELATED_TOPIC_TAG+">\n");
		result.append("<"+BrokerUtils.DURATION_TAG+">");
		// Writes the duration's name, such as week, which EventDuration.valueOf turns back into
		// the shared week instance.
		result.append(ibiEvent.getEventDuration().toString());
		result.append("</"+BrokerUtils.DURATION_TAG+">\n");
		result.append("<"+BrokerUtils.LOCATION_TAG+">");
		result.append(escapeXml(ibiEvent.getLocation()));
		result.append("</"+BrokerUtils.LOCATION_TAG+">\n");
		result.append("<"+BrokerUtils.PUBLICATION_DATE_TAG+">");
		// Stored as milliseconds since the epoch so the loader can rebuild it with Long.parseLong;
		// for example, new Date(1500) is written as 1500.
		result.append(""+ibiEvent.getPublicationDate().getTime());
		result.append("</"+BrokerUtils.PUBLICATION_DATE_TAG+">\n");
		result.append("<"+BrokerUtils.DATA_TAG+">");
		// The raw payload bytes go in as Base64 text so arbitrary bytes fit inside the element;
		// the loader decodes them back to bytes.
		result.append(Base64.encode(ibiEvent.getData()));
		result.append("</"+BrokerUtils.DATA_TAG+">\n");
		result.append("</"+BrokerUtils.IBIEVENT_TAG+">");
		return result.toString();
	}
	
	/**
	 * Every string field starts as an empty string and category as 0, so an absent element leaves
	 * that default, and dataByte stays null without a Data element. PublicationDate is required in
	 * practice: left empty, Long.parseLong("") throws NumberFormatException after parsing. An
	 * absent or unknown Duration leaves the event's duration null.
	 */
	public static IbiTopicEvent loadIbiEventFromXMLString(String ibiEventXML) throws XmlPullParserException, IOException
	{
		String description="";
		String location="";
		String name ="";
		String publisher="";
		byte[] dataByte = null;
		String registredID="";
		String publicationDate="";
		String duration="";
		String relatedTopicID="";
		String type="";
		int category=0;
		
		KXmlParser parser = new KXmlParser();
		// The string is turned into UTF-8 bytes and the parser is told the same encoding, so
		// characters outside ASCII survive the round trip.
		InputStream is =new ByteArrayInputStream(ibiEventXML.getBytes("UTF-8"));
		parser.setInput( is, "UTF-8" );
		// nextTag skips leading whitespace to the first tag. require then throws
		// XmlPullParserException unless that tag is an IbiEvent start tag, so XML of another kind
		// is refused before any field is read.
		parser.nextTag();
		parser.require( XmlPullParser.START_TAG, null,IBIEVENT_TAG );
		boolean end = false;
		while(!end)
		{
			// nextTag lands on the next start or end tag, skipping whitespace between elements. It
			// throws on non-whitespace text between tags or on reaching the end of the document,
			// so truncated input fails instead of looping forever.
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				// nextText reads an element's text and leaves the parser on that element's end
				// tag, so the next nextTag moves straight to the following sibling or to the
				// root's end tag. Category text that is not a decimal int makes Integer.parseInt
				// throw NumberFormatException. The final branch skips unknown elements, which must
				// hold only text because nextText throws on a nested element.
				if(parser.getName().equals(NAME_TAG))
					name = parser.nextText();
				else if(parser.getName().equals(TYPE_TAG))
					type = parser.nextText();
				else if(parser.getName().equals(LOCATION_TAG))
					location = parser.nextText();
				else if(parser.getName().equals(DESC_TAG))
					description = parser.nextText();
				else if(parser.getName().equals(DATA_TAG))
				{
					dataByte = Base64.decode(parser.nextText());
				}
				else if(parser.getName().equals(CATEGORY_TAG))
					category = Integer.parseInt(parser.nextText());
				else if(parser.getName().equals(REGISTRED_ID_TAG))
					registredID = parser.nextText();
				else if(parser.getName().equals(PUBLISHER_TAG))
					publisher = parser.nextText();
				else if(parser.getName().equals(RELATED_TOPIC_TAG))
					relatedTopicID = parser.nextText();
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
					publicationDate = parser.nextText();
				else if(parser.getName().equals(DURATION_TAG))
					duration = parser.nextText();
				else
					parser.nextText();
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{	if(parser.getName().equals(IBIEVENT_TAG)) end = true;}
		}
		// The constructor takes name, description and payload; every other field is applied
		// through its setter after parsing ends.
		IbiTopicEvent ibiEvent = new IbiTopicEvent(name,description,dataByte);
		ibiEvent.setLocation(location);
		ibiEvent.setRegistredID(registredID);
		ibiEvent.setType(type);
		ibiEvent.setPublisher(publisher);
		// Milliseconds text such as 1500 becomes new Date(1500).
		ibiEvent.setPublicationDate(new Date(Long.parseLong(publicationDate)));
		// EventDuration.valueOf gives null for anything but hour, day, week or month, including
		// the empty default.
		ibiEvent.setEventDuration(EventDuration.valueOf(duration));
		ibiEvent.setRelatedTopicID(relatedTopicID);
		ibiEvent.setEventCategory(category);
		return ibiEvent;
	}
	
	//////////////////////////////// Topic ///////////////////////////////////////////////////////////
	public static String createIbiTopicXMLString(IbiTopic ibiTopic)
	{
		// Same layout as the event form, with owner, registration date and two access flags in
		// place of publisher, duration, payload and related topic.
		StringBuffer result = new StringBuffer();
		result.append("<"+BrokerUtils.IBITOPIC_TAG+">\n");
		result.append("<"+BrokerUtils.NAME_TAG+">");
		result.append(escapeXml(ibiTopic.getName()));
		result.append("</"+BrokerUtils.NAME_TAG+">\n");
		result.append("<"+BrokerUtils.REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiTopic.getRegistredID()));
		result.append("</"+BrokerUtils.REGISTRED_ID_TAG+">\n");
		result.append("<"+BrokerUtils.TYPE_TAG+">");
		result.append(escapeXml(ibiTopic.getType()));
		result.append("</"+BrokerUtils.TYPE_TAG+">\n");
		result.append("<"+BrokerUtils.OWNER_TAG+">");
		result.append(escapeXml(ibiTopic.getOwner()));
		result.append("</"+BrokerUtils.OWNER_TAG+">\n");
		result.append("<"+BrokerUtils.CATEGORY_TAG+">");
		result.append(""+ibiTopic.getTopicCategory());
		result.append("</"+BrokerUtils.CATEGORY_TAG+">\n");
		result.append("<"+BrokerUtils.DESC_TAG+">");
		result.append(escapeXml(ibiTopic.getDescription()));
		result.append("</"+BrokerUtils.DESC_TAG+">\n");
		result.append("<"+LOCATION_TAG+">");
		result.append(escapeXml(ibiTopic.getLocation()));
		result.append("</"+LOCATION_TAG+">\n");
		result.append("<"+BrokerUtils.REGISTRATION_DATE_TAG+">");
		// Appended as a number of milliseconds and parsed back with Long.parseLong into
		// setRegistrationDate.
		result.append(ibiTopic.getRegistrationDate().getTime());
		result.append("</"+BrokerUtils.REGISTRATION_DATE_TAG+">\n");
		result.append("<"+BrokerUtils.READ_ACCESS_TAG+">");
		// Flags are spelled true or false, and the loader counts anything other than the exact
		// text false as true.
		result.append(ibiTopic.isReadAccessForAll()?"true":"false");
		result.append("</"+BrokerUtils.READ_ACCESS_TAG+">\n");
		result.append("<"+BrokerUtils.WRITE_ACCESS_TAG+">");
		result.append(ibiTopic.isWriteAccessForAll()?"true":"false");
		result.append("</"+BrokerUtils.WRITE_ACCESS_TAG+">\n");
		result.append("</"+BrokerUtils.IBITOPIC_TAG+">");
		return result.toString();
	}
	
	/**
	 * Same pull loop as the event loader. A missing RegistrationDate leaves an empty string, which
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static IbiTopic loadIbiTopicFromXMLString(String ibiTopicXML) throws XmlPullParserException, IOException
	{
		String description="";
		String location="";
		String name ="";
		String owner="";
		String registredID="";
		String registrationDate="";
		String type="";
		int category=0;
		// Access defaults to true, so an absent flag element grants access for all.
		boolean readAccess = true;
		boolean writeAccess = true;
		KXmlParser parser = new KXmlParser();
		InputStream is =new ByteArrayInputStream(ibiTopicXML.getBytes("UTF-8"));
		parser.setInput( is, "UTF-8" );
		parser.nextTag();
		parser.require( XmlPullParser.START_TAG, null,IBITOPIC_TAG );
		boolean end = false;
		while(!end)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
					name = parser.nextText();
				else if(parser.getName().equals(LOCATION_TAG))
					location = parser.nextText();
				else if(parser.getName().equals(DESC_TAG))
					description = parser.nextText();
				else if(parser.getName().equals(TYPE_TAG))
					type = parser.nextText();
				else if(parser.getName().equals(CATEGORY_TAG))
					category = Integer.parseInt(parser.nextText());
				else if(parser.getName().equals(REGISTRED_ID_TAG))
					registredID = parser.nextText();
				else if(parser.getName().equals(OWNER_TAG))
					owner = parser.nextText();
				else if(parser.getName().equals(REGISTRATION_DATE_TAG))
					registrationDate = parser.nextText();
				else if(parser.getName().equals(READ_ACCESS_TAG))
					readAccess = !parser.nextText().equals("false");
				else if(parser.getName().equals(WRITE_ACCESS_TAG))
					writeAccess = !parser.nextText().equals("false");
				else
					parser.nextText();
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{	if(parser.getName().equals(IBITOPIC_TAG)) end = true;}
		}
		// Built from name and description, then every remaining field is applied through setters.
		IbiTopic ibiTopic = new IbiTopic(name,description);
		ibiTopic.setLocation(location);
		ibiTopic.setDescription(description);
		ibiTopic.setRegistredID(registredID);
		ibiTopic.setOwner(owner);
		ibiTopic.setType(type);
		ibiTopic.setRegistrationDate(Long.parseLong(registrationDate));
		ibiTopic.setReadAccessForAll(readAccess);
		ibiTopic.setWriteAccessForAll(writeAccess);
		ibiTopic.setTopicCategory(category);
		return ibiTopic; 
	}
	
	//////////////////////////////// Event Filter ///////////////////////////////////////////////////////////
	public static String createIbiEventFilterXMLString(IbiEventFilter ibiEventFilter)
	{
		// Only the filter's eight string fields are written, and its loader reads back the same
		// eight by tag name.
		StringBuffer result = new StringBuffer();
		result.append("<"+BrokerUtils.IBIEVENT_FILTER_TAG+">\n");
		result.append("<"+BrokerUtils.NAME_TAG+">");
		result.append(escapeXml(ibiEventFilter.getName()));
		result.append("</"+BrokerUtils.NAME_TAG+">\n");
		result.append("<"+BrokerUtils.REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiEventFilter.getRegistredID()));
		result.append("</"+BrokerUtils.REGISTRED_ID_TAG+">\n");
		result.append("<"+BrokerUtils.TYPE_TAG+">");
		result.append(escapeXml(ibiEventFilter.getType()));
		result.append("</"+BrokerUtils.TYPE_TAG+">\n");
		result.append("<"+BrokerUtils.PUBLISHER_TAG+">");
		result.append(escapeXml(ibiEventFilter.getPublisher()));
		result.append("</"+BrokerUtils.PUBLISHER_TAG+">\n");
		result.append("<"+BrokerUtils.DESC_TAG+">");
		result.append(escapeXml(ibiEventFilter.getDescription()));
		result.append("</"+BrokerUtils.DESC_TAG+">\n");
		result.append("<"+BrokerUtils.LOCATION_TAG+">");
		result.append(escapeXml(ibiEventFilter.getLocation()));
		result.append("</"+BrokerUtils.LOCATION_TAG+">\n");
		result.append("<"+BrokerUtils.PUBLICATION_DATE_TAG+">");
		// The publication date is written as the filter's raw string, which may carry a comparison
		// marker such as $-5000; the characters $, -, + and = pass through escapeXml unchanged.
		result.append(""+escapeXml(ibiEventFilter.getPublicationDate()));
		result.append("</"+BrokerUtils.PUBLICATION_DATE_TAG+">\n");
		result.append("<"+BrokerUtils.RELATED_TOPIC_TAG+">");
		// The topic ID travels under the RelatedTopic tag, the same tag an event uses for its
		// related topic.
		result.append(escapeXml(ibiEventFilter.getTopicID()));
		result.append("</"+BrokerUtils.RELATED_TOPIC_TAG+">\n");
		result.append("</"+BrokerUtils.IBIEVENT_FILTER_TAG+">");
		return result.toString();
	}
	
	/**
	 * Unlike the event and topic loaders, this one keeps every field as a string, so nothing is
	 * parsed and a missing element just leaves an empty string.
	 */
	public static IbiEventFilter loadIbiEventFilterFromXMLString(String ibiEventFilterXML) throws XmlPullParserException, IOException
	{
		String description="";
		String name ="";
		String publisher="";
		String registredID="";
		String topicID="";
		String publicationDate="";
		String location="";
		String type="";
		KXmlParser parser = new KXmlParser();
		InputStream is =new ByteArrayInputStream(ibiEventFilterXML.getBytes("UTF-8"));
		parser.setInput( is, "UTF-8" );
		parser.nextTag();
		parser.require( XmlPullParser.START_TAG, null,IBIEVENT_FILTER_TAG );
		boolean end = false;
		while(!end)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
					name = parser.nextText();
				else if(parser.getName().equals(LOCATION_TAG))
					location = parser.nextText();
				else if(parser.getName().equals(REGISTRED_ID_TAG))
					registredID = parser.nextText();
				else if(parser.getName().equals(TYPE_TAG))
					type = parser.nextText();
				else if(parser.getName().equals(PUBLISHER_TAG))
					publisher = parser.nextText();
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
					publicationDate= parser.nextText();
				else if(parser.getName().equals(DESC_TAG))
					description = parser.nextText();
				else if(parser.getName().equals(RELATED_TOPIC_TAG))
					topicID = parser.nextText();
				else
					parser.nextText();
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{	if(parser.getName().equals(IBIEVENT_FILTER_TAG)) end = true;}
		}
		// setPublicationDate(String) is protected in IbiEventFilter and reachable here because
		// both classes share a package. It restores the marker text exactly, whereas the Date
		// overload would store bare milliseconds.
		IbiEventFilter ibiEventFilter = new IbiEventFilter();
		ibiEventFilter.setName(name);
		ibiEventFilter.setLocation(location);
		ibiEventFilter.setDescription(description);
		ibiEventFilter.setPublisher(publisher);
		ibiEventFilter.setRegistredID(registredID);
		ibiEventFilter.setType(type);
		ibiEventFilter.setPublicationDate(publicationDate);
		ibiEventFilter.setTopicID(topicID);
		return ibiEventFilter;
	}
	
	//////////////////////////////// Topic Filter ///////////////////////////////////////////////////////////
	public static String createIbiTopicFilterXMLString(IbiTopicFilter ibiTopicFilter)
	{
		// Writes six fields. Two are stored under tags named for other fields, Owner for the
		// publisher and PublicationDate for the registration date, and the loader maps them back
		// the same way.
		StringBuffer result = new StringBuffer();
		result.append("<"+BrokerUtils.IBITOPIC_FILTER_TAG+">\n");
		result.append("<"+BrokerUtils.NAME_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getName()));
		result.append("</"+BrokerUtils.NAME_TAG+">\n");
		result.append("<"+BrokerUtils.REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getRegistredID()));
		result.append("</"+BrokerUtils.REGISTRED_ID_TAG+">\n");
		result.append("<"+BrokerUtils.OWNER_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getPublisher()));
		result.append("</"+BrokerUtils.OWNER_TAG+">\n");
		result.append("<"+BrokerUtils.TYPE_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getType()));
		result.append("</"+BrokerUtils.TYPE_TAG+">\n");
		result.append("<"+BrokerUtils.LOCATION_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getLocation()));
		result.append("</"+BrokerUtils.LOCATION_TAG+">\n");
		result.append("<"+BrokerUtils.PUBLICATION_DATE_TAG+">");
		// escapeXml accepts any object and writes its toString(), so the registration date travels
		// as its text form whatever its type.
		result.append(escapeXml(ibiTopicFilter.getRegistrationDate()));
		result.append("</"+BrokerUtils.PUBLICATION_DATE_TAG+">\n");
		result.append("</"+BrokerUtils.IBITOPIC_FILTER_TAG+">");
		return result.toString();
	}
	
	/**
	 * All six values stay strings and default to empty when their element is missing.
	 */
	public static IbiTopicFilter loadIbiTopicFilterFromXMLString(String ibiTopicFilterXML) throws XmlPullParserException, IOException
	{
		String location="";
		String name ="";
		String owner="";
		String registredID="";
		String publicationDate="";
		String type="";
		KXmlParser parser = new KXmlParser();
		InputStream is =new ByteArrayInputStream(ibiTopicFilterXML.getBytes("UTF-8"));
		parser.setInput( is, "UTF-8" );
		parser.nextTag();
		parser.require( XmlPullParser.START_TAG, null,IBITOPIC_FILTER_TAG );
		boolean end = false;
		while(!end)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
					name = parser.nextText();
				else if(parser.getName().equals(LOCATION_TAG))
					location = parser.nextText();
				else if(parser.getName().equals(REGISTRED_ID_TAG))
					registredID = parser.nextText();
				else if(parser.getName().equals(TYPE_TAG))
					type = parser.nextText();
				else if(parser.getName().equals(OWNER_TAG))
					owner = parser.nextText();
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
					publicationDate= parser.nextText();
				else
					parser.nextText();
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{	if(parser.getName().equals(IBITOPIC_FILTER_TAG)) end = true;}
		}
		IbiTopicFilter ibiTopicFilter = new IbiTopicFilter();
		ibiTopicFilter.setName(name);
		ibiTopicFilter.setLocation(location);
		ibiTopicFilter.setType(type);
		// Owner text is restored as the publisher and, below, PublicationDate text as the
		// registration date, mirroring the writer.
		ibiTopicFilter.setPublisher(owner);
		ibiTopicFilter.setRegistredID(registredID);
		ibiTopicFilter.setRegistrationDate(publicationDate);
		return ibiTopicFilter;
	}
	
	//////////////////////////////// NotificationEvent ///////////////////////////////////////////////////////////
	public static String createIbiNotificationEventXMLString(NotificationEvent notificationEvent)
	{
		// The nested event is not written as child elements. Its complete XML is encoded to UTF-8
		// and then Base64, so it sits inside one IbiEvent element as plain text and its tags
		// cannot clash with the notification's own RelatedTopic child.
		StringBuffer result = new StringBuffer();
		result.append("<"+BrokerUtils.IBINOTIFICATION_EVENT_TAG+">\n");
		result.append("<"+BrokerUtils.RELATED_TOPIC_TAG+">");
		result.append(escapeXml(notificationEvent.getTopicID()));
		result.append("</"+BrokerUtils.RELATED_TOPIC_TAG+">\n");
		result.append("<"+BrokerUtils.IBIEVENT_TAG+">");
		try {
			result.append(Base64.encode(createIbiEventXMLString(notificationEvent.getEvent()).getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is reached only
			// if that encoding were refused; callers then get null rather than a partial document.
			return null;
		}
		result.append("</"+BrokerUtils.IBIEVENT_TAG+">\n");
		result.append("</"+BrokerUtils.IBINOTIFICATION_EVENT_TAG+">");
		return result.toString();
	}
	
	/**
	 * Parses the notification and, for its IbiEvent child, decodes the Base64 back to the event's
	 * XML and hands it to loadIbiEventFromXMLString, which runs its own parser.
	 */
	public static NotificationEvent loadIbiNotificationEventFromXMLString(String ibiNotificationEvent) throws XmlPullParserException, IOException
	{
		// Both start as null so that a notification missing either child is detected after the
		// loop.
		IbiTopicEvent ibiEvent=null;
		String relatedTopicID=null;
		KXmlParser parser = new KXmlParser();
		InputStream is =new ByteArrayInputStream(ibiNotificationEvent.getBytes("UTF-8"));
		parser.setInput( is, "UTF-8" );
		parser.nextTag();
		parser.require( XmlPullParser.START_TAG, null,IBINOTIFICATION_EVENT_TAG );
		boolean end = false;
		while(!end)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(RELATED_TOPIC_TAG))
					relatedTopicID = parser.nextText();
				else if(parser.getName().equals(IBIEVENT_TAG))
				{
					// The decoded bytes are read as UTF-8, the encoding the writer used, before
					// the nested parse; any exception the nested loader throws propagates out of
					// this method.
					byte[] eventByte = Base64.decode(parser.nextText());
					String eventString = new String(eventByte,"UTF-8");
					ibiEvent=loadIbiEventFromXMLString(eventString);
				}
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{	if(parser.getName().equals(IBINOTIFICATION_EVENT_TAG)) end = true;}
		}
		// Returns null rather than a partial notification when the topic ID or the event was
		// absent.
		if(ibiEvent != null && relatedTopicID != null)
		{
			return new NotificationEvent(ibiEvent,relatedTopicID);
		}
		else
			return null;
	}

}
