package org.sysavex.platform.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.pim.PimManager;
import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;

/**
 * Stand-in for the device's native PIM, which this machine lacks: PimManagerImpl loads it by
 * name. Contacts, groups, calendars and events are kept in memory; calls, SMS and e-mails are
 * recorded in lists that tests read through the static getters.
 */
public class NativePimManager implements PimManager {

	private static final Vector calledNumbers = new Vector();
	private static final Vector sentSms = new Vector();
	private static final Vector sentEmails = new Vector();

	private int counter = 0;
	/** ids in creation order, id to object */
	private final Vector calendarIds = new Vector();
	private final Hashtable calendars = new Hashtable();
	/** calendar id to its Vector of events */
	private final Hashtable events = new Hashtable();
	private final Vector contactIds = new Vector();
	private final Hashtable contacts = new Hashtable();
	private final Vector groupIds = new Vector();
	private final Hashtable groups = new Hashtable();
	/** group id to the Vector of its contact ids, in the order they were added */
	private final Hashtable members = new Hashtable();

	public NativePimManager() {
	}

	/** @return the numbers called, in order */
	public static Vector getCalledNumbers() {
		return calledNumbers;
	}

	/** @return the SMSContent objects sent, in order */
	public static Vector getSentSms() {
		return sentSms;
	}

	/** @return the EmailContent objects sent, in order */
	public static Vector getSentEmails() {
		return sentEmails;
	}

	private synchronized String newId(String prefix) {
		return prefix + "-" + (++counter);
	}

	public void callNumber(String phoneNumber) throws Exception {
		calledNumbers.addElement(phoneNumber);
	}

	public boolean isSilentSMSSupported() {
		return true;
	}

	public boolean isInteractiveSMSSupported() {
		return true;
	}

	public boolean isSilentEmailSupported() {
		return true;
	}

	public boolean isInteractiveEmailSupported() {
		return true;
	}

	public boolean isCalendarCreationSupported() throws Exception {
		return true;
	}

	public synchronized String createCalendar(IbiCalendar calendar) throws Exception {
		String id = newId("cal");
		calendar.setUID(id);
		calendarIds.addElement(id);
		calendars.put(id, calendar);
		events.put(id, new Vector());
		return id;
	}

	public synchronized IbiCalendar getCalendar(String calendarId) throws Exception {
		return (IbiCalendar) calendars.get(calendarId);
	}

	public synchronized boolean deleteCalendar(String calendarid) throws Exception {
		if (calendars.remove(calendarid) == null)
			return false;
		calendarIds.removeElement(calendarid);
		events.remove(calendarid);
		return true;
	}

	public synchronized String[] getCalendarsId() throws Exception {
		String[] res = new String[calendarIds.size()];
		calendarIds.copyInto(res);
		return res;
	}

	/**
	 * @return the index of the event in the calendar's list, -1 if absent
	 */
	private int indexOfEvent(Vector calEvents, String eventId) {
		for (int x = 0; x < calEvents.size(); x++) {
			if (((IbiEvent) calEvents.elementAt(x)).getUID().equals(eventId))
				return x;
		}
		return -1;
	}

	public synchronized String createEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		Vector calEvents = (Vector) events.get(calendarId);
		if (calEvents == null)
			throw new Exception("unknown calendar " + calendarId);
		String id = newId("evt");
		ibieventObj.setUID(id);
		calEvents.addElement(ibieventObj);
		return id;
	}

	public synchronized IbiEvent getEvent(String eventId, String calendarId) throws Exception {
		Vector calEvents = (Vector) events.get(calendarId);
		if (calEvents == null)
			return null;
		int x = indexOfEvent(calEvents, eventId);
		return x < 0 ? null : (IbiEvent) calEvents.elementAt(x);
	}

	public synchronized boolean updateEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		Vector calEvents = (Vector) events.get(calendarId);
		if (calEvents == null || ibieventObj.getUID() == null)
			return false;
		int x = indexOfEvent(calEvents, ibieventObj.getUID());
		if (x < 0)
			return false;
		calEvents.setElementAt(ibieventObj, x);
		return true;
	}

	public synchronized boolean deleteEvent(String eventId, String calendarId) throws Exception {
		Vector calEvents = (Vector) events.get(calendarId);
		if (calEvents == null)
			return false;
		int x = indexOfEvent(calEvents, eventId);
		if (x < 0)
			return false;
		calEvents.removeElementAt(x);
		return true;
	}

	/**
	 * Events whose span [startDate, endDate] overlaps [startDate, endDate] given, a null end date
	 * counting as the start date, ordered by start date. Events with no date are left out.
	 */
	public synchronized Vector getEventsBetween(long startDate, long endDate, String calendarId) throws Exception {
		Vector res = new Vector();
		Vector calEvents = (Vector) events.get(calendarId);
		if (calEvents == null)
			return res;
		for (Enumeration e = calEvents.elements(); e.hasMoreElements();) {
			IbiEvent event = (IbiEvent) e.nextElement();
			if (event.getStartDate() == null)
				continue;
			long start = event.getStartDate().longValue();
			long end = event.getEndDate() == null ? start : event.getEndDate().longValue();
			if (start > endDate || end < startDate)
				continue;
			int x = 0;
			while (x < res.size() && ((IbiEvent) res.elementAt(x)).getStartDate().longValue() <= start)
				x++;
			res.insertElementAt(event, x);
		}
		return res;
	}

	public void sendSMSInteractive(SMSContent smsContentObj) throws Exception {
		sentSms.addElement(smsContentObj);
	}

	public void sendSMSSilent(SMSContent smsContentObj) throws Exception {
		sentSms.addElement(smsContentObj);
	}

	public void sendSMS(SMSContent smsContentObj) throws Exception {
		sentSms.addElement(smsContentObj);
	}

	public void sendEmailInteractive(EmailContent emailObj) throws Exception {
		sentEmails.addElement(emailObj);
	}

	public void sendEmailSilent(EmailContent emailObj) throws Exception {
		sentEmails.addElement(emailObj);
	}

	public void sendEmail(EmailContent emailObj) throws Exception {
		sentEmails.addElement(emailObj);
	}

	public synchronized String createContact(IbiContact contactObj) throws Exception {
		String id = newId("contact");
		contactObj.setUID(id);
		contactIds.addElement(id);
		contacts.put(id, contactObj);
		return id;
	}

	public synchronized boolean updateContact(IbiContact contactObj) throws Exception {
		if (contactObj.getUID() == null || !contacts.containsKey(contactObj.getUID()))
			return false;
		contacts.put(contactObj.getUID(), contactObj);
		return true;
	}

	public synchronized boolean deleteContact(String contactID) throws Exception {
		if (contacts.remove(contactID) == null)
			return false;
		contactIds.removeElement(contactID);
		for (Enumeration e = members.elements(); e.hasMoreElements();)
			((Vector) e.nextElement()).removeElement(contactID);
		return true;
	}

	public synchronized IbiContact getContact(String contactID) throws Exception {
		return (IbiContact) contacts.get(contactID);
	}

	public synchronized Vector getAllContacts() throws Exception {
		return valuesOf(contactIds, contacts);
	}

	/**
	 * The stand-in counts every contact as a platform contact.
	 */
	public Vector getSysavexContacts() throws Exception {
		return getAllContacts();
	}

	public synchronized String createGroup(IbiGroup groupObj) throws Exception {
		String id = newId("group");
		groupObj.setUID(id);
		groupIds.addElement(id);
		groups.put(id, groupObj);
		members.put(id, new Vector());
		return id;
	}

	public synchronized boolean updateGroup(IbiGroup groupObj) throws Exception {
		if (groupObj.getUID() == null || !groups.containsKey(groupObj.getUID()))
			return false;
		groups.put(groupObj.getUID(), groupObj);
		return true;
	}

	public synchronized boolean deleteGroup(String groupID) throws Exception {
		if (groups.remove(groupID) == null)
			return false;
		groupIds.removeElement(groupID);
		members.remove(groupID);
		return true;
	}

	public synchronized IbiGroup getGroup(String groupID) throws Exception {
		return (IbiGroup) groups.get(groupID);
	}

	public synchronized Vector getAllGroups() throws Exception {
		return valuesOf(groupIds, groups);
	}

	public synchronized boolean addContactToGroup(String groupID, String contactID) throws Exception {
		Vector groupMembers = (Vector) members.get(groupID);
		if (groupMembers == null || !contacts.containsKey(contactID))
			return false;
		if (!groupMembers.contains(contactID))
			groupMembers.addElement(contactID);
		return true;
	}

	public synchronized boolean deleteContactFromGroup(String groupID, String contactID) throws Exception {
		Vector groupMembers = (Vector) members.get(groupID);
		return groupMembers != null && groupMembers.removeElement(contactID);
	}

	public synchronized Vector getContactsFromGroup(String groupID) throws Exception {
		Vector groupMembers = (Vector) members.get(groupID);
		return groupMembers == null ? new Vector() : valuesOf(groupMembers, contacts);
	}

	/**
	 * @return the objects of the table under the given ids, in the order of the ids
	 */
	private Vector valuesOf(Vector ids, Hashtable table) {
		Vector res = new Vector();
		for (Enumeration e = ids.elements(); e.hasMoreElements();)
			res.addElement(table.get(e.nextElement()));
		return res;
	}
}
