package org.sysavex.broker.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sysavex.StandIn;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;
import org.sysavex.sdp.data.ResourceParam;

/**
 * Resources, their topics and events on the platform's broker manager, against the /broker of the
 * stand-in server; the broker XML of events, topics, filters and notifications.
 */
public class IbiResourceTest {

	/**
	 * Set once in startPlatform and passed by every Lamp constructor to setBrokerManager; a Lamp
	 * built before setup would be given null.
	 */
	private static BrokerManagerImpl broker;

	/** An application's resource, bound to the platform's broker manager */
	static class Lamp extends IbiResource {
		/**
		 * Each lamp gets the day event duration and the name "lamp " plus its uid, which the
		 * history test reads back as "lamp lamp-3".
		 */
		Lamp(String uid) {
			super(uid, EventDuration.day);
			setResName("lamp " + uid);
			setResType("light");
			setBrokerManager(broker);
		}
	}

	@BeforeClass
	public static void startPlatform() throws Exception {
		SysavexInit.getInstance().terminate(); // an earlier test class may have started it on another broker URL
		SysavexInit.getInstance().setBrokerURL(StandIn.url("/broker"));
		broker = (BrokerManagerImpl) TestPlatform.start().getBrokerManager("lamps");
	}

	@Test
	public void registerUpdateUnregister() {
		Lamp lamp = new Lamp("lamp-1");
		Lamp hall = new Lamp("lamp-2");
		assertEquals("no topics before the first update", 0, lamp.getTopicIDs().size());
		// A return of 0 means success; after it the test expects version 0, the platform's login
		// as owner, and a reserved topic id of "topic_" plus the uid.
		assertEquals(0, lamp.register(60));
		assertEquals(0, hall.register(60));
		assertEquals(0, lamp.getVersion());
		assertEquals(TestPlatform.LOGIN, lamp.getOwner());
		assertEquals("topic_lamp-1", lamp.getReservedParamValue(IbiResource.RESOURCE_TOPIC_ID));

		IbiTopic hallTopic = new IbiTopic("hall", "");
		hallTopic.setRegistredID(hall.getReservedParamValue(IbiResource.RESOURCE_TOPIC_ID));
		// The hall topic carries lamp-2's registered id and the second topic has none; the update
		// is expected to succeed, raise the version from 0 to 1 and put topic_lamp-2 first in the
		// default state's topics.
		assertEquals(0, lamp.update(30, new IbiTopic[] { hallTopic, new IbiTopic("unregistered", "") }));
		assertEquals(1, lamp.getVersion());
		assertEquals("topic_lamp-2", lamp.getTopicIDsForState(IbiResource.DEFAULT_STATE).elementAt(0));
		assertEquals(EventDuration.day, lamp.getEventDuration());

		assertEquals(0, lamp.unRegister());
		// Once unRegister has removed the resource from the broker, update answers -3.
		assertEquals("gone from the broker", -3, lamp.update(30, null));
	}

	@Test
	public void subscribeAndReadTheHistory() {
		Lamp lamp = new Lamp("lamp-3");
		assertEquals(0, lamp.register(60));
		// Level 80 goes out with the following update, so the history is expected to hold two
		// events: the first without a level and the second, from this update, with level 80.
		lamp.addParam(new ResourceParam("level", "80"), true);
		assertEquals(0, lamp.update(60, null));
		assertEquals(0, lamp.subscribe());

		IbiResourceEvent[] history = lamp.getResourceHistory();
		assertEquals(2, history.length);
		assertEquals("lamp-3", history[0].getResourceUID());
		assertEquals(TestPlatform.LOGIN, history[1].getPublisher());
		assertEquals("lamp lamp-3", history[1].getResourceName());
		assertNull(history[0].getRelatedResourceTopic().paramValue("level"));
		assertEquals("80", history[1].getRelatedResourceTopic().paramValue("level"));

		// The latest history is expected to hold only the newest event, the one matching
		// history[1] by update date, at topic version 1.
		IbiResourceEvent[] latest = lamp.getLatestResourceHistory();
		assertEquals(1, latest.length);
		assertEquals(1, latest[0].getRelatedResourceTopic().getVersion());
		assertEquals(history[1].getUpdateDate(), latest[0].getUpdateDate());
		assertEquals(0, lamp.unSubscribe());
	}

	@Test
	public void refusals() {
		Lamp lamp = new Lamp("lamp-4");
		// register refuses a duration of 0 with -2. Names starting with STATES_PREFIX and the
		// reserved topic id name cannot be added as params. The reserved event duration is not
		// readable through paramValue and is not listed by getParam.
		assertEquals("duration <= 0", -2, lamp.register(0));
		assertFalse(lamp.addParam(new ResourceParam(IbiResource.STATES_PREFIX + "on", "t"), true));
		assertFalse(lamp.addParam(new ResourceParam(IbiResource.RESOURCE_TOPIC_ID, "t"), true));
		assertNull(lamp.paramValue(IbiResource.RESOURCE_EVENT_DURATION));
		assertEquals("hidden from getParam", 0, lamp.getParam().length);
		// Before register, subscribe and unSubscribe return -5 and both history getters return
		// null.
		assertEquals("not registered", -5, lamp.subscribe());
		assertEquals(-5, lamp.unSubscribe());
		assertNull(lamp.getResourceHistory());
		assertNull(lamp.getLatestResourceHistory());
	}

	@Test
	public void filtersEventsTopicsAndNotificationsRoundTrip() throws Exception {
		IbiEventFilter filter = new IbiEventFilter();
		// any() puts a regular expression in the name. The publisher and location hold <, > and &,
		// so the round trip also exercises escaping in the XML.
		filter.any(IbiEventFilter.ATT_IBIEVENT_NAME);
		filter.startsWith(IbiEventFilter.ATT_IBIEVENT_PUBLISHER, "a<b&c.");
		filter.contains(IbiEventFilter.ATT_IBIEVENT_TOPIC_ID, "topic_");
		// setsBefore(1000) is read back as the relative date string "$-1000".
		filter.setsBefore(1000L);
		filter.setLocation("room <2>");
		assertEquals("any() is a regular expression", "*[.\n\r]*", filter.getName());
		IbiEventFilter back = BrokerUtils.loadIbiEventFilterFromXMLString(filter.toString());
		assertEquals(filter.getName(), back.getName());
		assertEquals(filter.getPublisher(), back.getPublisher());
		assertEquals(filter.getTopicID(), back.getTopicID());
		assertEquals("$-1000", back.getPublicationDate());
		assertEquals("room <2>", back.getLocation());

		IbiTopicFilter topicFilter = new IbiTopicFilter();
		topicFilter.setPublisher("alice");
		// The relative date "$+5" comes back from the topic filter's XML as the same string.
		topicFilter.setRegistrationDate("$+5");
		IbiTopicFilter topicFilterBack = BrokerUtils.loadIbiTopicFilterFromXMLString(BrokerUtils.createIbiTopicFilterXMLString(topicFilter));
		assertEquals("alice", topicFilterBack.getPublisher());
		assertEquals("$+5", topicFilterBack.getRegistrationDate());

		IbiTopic topic = new IbiTopic("hall", "lights & <doors>");
		topic.setRegistredID("topic_1");
		topic.setWriteAccessForAll(false);
		IbiTopic topicBack = BrokerUtils.loadIbiTopicFromXMLString(BrokerUtils.createIbiTopicXMLString(topic));
		assertEquals("lights & <doors>", topicBack.getDescription());
		assertEquals(topic.getRegistrationDate(), topicBack.getRegistrationDate());
		assertFalse(topicBack.isWriteAccessForAll());

		// The event carries the bytes 1, 2, 3 and the week duration; after the notification's XML
		// round trip, the third byte, duration, topic id and publication date must all match.
		IbiTopicEvent event = new IbiTopicEvent("on", "", new byte[] { 1, 2, 3 });
		event.setEventDuration(EventDuration.week);
		NotificationEvent notification = BrokerUtils.loadIbiNotificationEventFromXMLString(
				BrokerUtils.createIbiNotificationEventXMLString(new NotificationEvent(event, "topic_1")));
		assertEquals("topic_1", notification.getTopicID());
		assertEquals(EventDuration.week, notification.getEvent().getEventDuration());
		assertEquals(3, notification.getEvent().getData()[2]);
		assertEquals(event.getPublicationDate(), notification.getEvent().getPublicationDate());
	}
}
