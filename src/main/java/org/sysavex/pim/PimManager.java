package org.sysavex.pim;

import java.util.Vector;

import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;

/**
 * Personal Information Manager (PIM): calls, SMS, e-mail, calendars and
 * contacts of the device. An implementation may not support every function.
 */
public interface PimManager {

	// Call

	/**
	 * Calls a phone number
	 * 
	 * @param phoneNumber the number to call
	 */
	public void callNumber(String phoneNumber) throws Exception;

	// Capabilities

	/**
	 * @return true if SMS can be sent without user interaction
	 */
	public boolean isSilentSMSSupported();

	/**
	 * @return true if SMS can be sent interactively
	 */
	public boolean isInteractiveSMSSupported();

	/**
	 * @return true if e-mail can be sent without user interaction
	 */
	public boolean isSilentEmailSupported();

	/**
	 * @return true if e-mail can be sent interactively
	 */
	public boolean isInteractiveEmailSupported();

	/**
	 * @return true if calendars can be created
	 */
	public boolean isCalendarCreationSupported() throws Exception;

	// Calendar

	/**
	 * Creates a calendar
	 * 
	 * @param calendar the calendar to create
	 * @return the id of the new calendar
	 */
	public String createCalendar(IbiCalendar calendar) throws Exception;

	/**
	 * Gets a calendar
	 * 
	 * @param calendarId id of the calendar
	 * @return the calendar
	 */
	public IbiCalendar getCalendar(String calendarId) throws Exception;

	/**
	 * Deletes a calendar
	 * 
	 * @param calendarid id of the calendar
	 * @return true if deleted
	 */
	public boolean deleteCalendar(String calendarid) throws Exception;

	/**
	 * Creates an event in a calendar
	 * 
	 * @param ibieventObj the event to create
	 * @param calendarId id of the calendar
	 * @return the id of the new event
	 */
	public String createEvent(IbiEvent ibieventObj, String calendarId) throws Exception;

	/**
	 * Deletes an event of a calendar
	 * 
	 * @param eventId id of the event
	 * @param calendarId id of the calendar
	 * @return true if deleted
	 */
	public boolean deleteEvent(String eventId, String calendarId) throws Exception;

	/**
	 * Gets an event of a calendar
	 * 
	 * @param eventId id of the event
	 * @param calendarId id of the calendar
	 * @return the event
	 */
	public IbiEvent getEvent(String eventId, String calendarId) throws Exception;

	/**
	 * Gets the events of a calendar between two dates
	 * 
	 * @param startDate start of the period
	 * @param endDate end of the period
	 * @param calendarId id of the calendar
	 * @return Vector of IbiEvent
	 */
	public Vector getEventsBetween(long startDate, long endDate, String calendarId) throws Exception;

	/**
	 * Updates an event of a calendar
	 * 
	 * @param ibieventObj the changed event
	 * @param calendarId id of the calendar
	 * @return true if updated
	 */
	public boolean updateEvent(IbiEvent ibieventObj, String calendarId) throws Exception;

	/**
	 * @return the ids of the calendars
	 */
	public String[] getCalendarsId() throws Exception;

	// SMS

	/**
	 * Sends an SMS with user interaction
	 * 
	 * @param smsContentObj the message
	 */
	public void sendSMSInteractive(SMSContent smsContentObj) throws Exception;

	/**
	 * Sends an SMS without user interaction
	 * 
	 * @param smsContentObj the message
	 */
	public void sendSMSSilent(SMSContent smsContentObj) throws Exception;

	/**
	 * Sends an SMS
	 * 
	 * @param smsContentObj the message
	 */
	public void sendSMS(SMSContent smsContentObj) throws Exception;

	// E-mail

	/**
	 * Sends an e-mail with user interaction
	 * 
	 * @param emailObj the message
	 */
	public void sendEmailInteractive(EmailContent emailObj) throws Exception;

	/**
	 * Sends an e-mail without user interaction
	 * 
	 * @param emailObj the message
	 */
	public void sendEmailSilent(EmailContent emailObj) throws Exception;

	/**
	 * Sends an e-mail
	 * 
	 * @param emailObj the message
	 */
	public void sendEmail(EmailContent emailObj) throws Exception;

	// Contacts

	/**
	 * Creates a contact
	 * 
	 * @param contactObj the contact to create
	 * @return the id of the new contact
	 */
	public String createContact(IbiContact contactObj) throws Exception;

	/**
	 * Creates a group of contacts
	 * 
	 * @param groupObj the group to create
	 * @return the id of the new group
	 */
	public String createGroup(IbiGroup groupObj) throws Exception;

	/**
	 * Adds a contact to a group
	 * 
	 * @param groupID id of the group
	 * @param contactID id of the contact
	 * @return true if added
	 */
	public boolean addContactToGroup(String groupID, String contactID) throws Exception;

	/**
	 * Deletes a group of contacts
	 * 
	 * @param groupID id of the group
	 * @return true if deleted
	 */
	public boolean deleteGroup(String groupID) throws Exception;

	/**
	 * Deletes a contact
	 * 
	 * @param contactID id of the contact
	 * @return true if deleted
	 */
	public boolean deleteContact(String contactID) throws Exception;

	/**
	 * Removes a contact from a group
	 * 
	 * @param groupID id of the group
	 * @param contactID id of the contact
	 * @return true if removed
	 */
	public boolean deleteContactFromGroup(String groupID, String contactID) throws Exception;

	/**
	 * Updates a contact
	 * 
	 * @param contactObj the changed contact
	 * @return true if updated
	 */
	public boolean updateContact(IbiContact contactObj) throws Exception;

	/**
	 * Updates a group of contacts
	 * 
	 * @param groupObj the changed group
	 * @return true if updated
	 */
	public boolean updateGroup(IbiGroup groupObj) throws Exception;

	/**
	 * @return Vector of IbiGroup
	 */
	public Vector getAllGroups() throws Exception;

	/**
	 * @return Vector of IbiContact
	 */
	public Vector getAllContacts() throws Exception;

	/**
	 * @return Vector of IbiContact, the contacts known to SysaVex
	 */
	public Vector getSysavexContacts() throws Exception;

	/**
	 * Gets the contacts of a group
	 * 
	 * @param groupID id of the group
	 * @return Vector of IbiContact
	 */
	public Vector getContactsFromGroup(String groupID) throws Exception;

	/**
	 * Gets a contact
	 * 
	 * @param contactID id of the contact
	 * @return the contact
	 */
	public IbiContact getContact(String contactID) throws Exception;

	/**
	 * Gets a group of contacts
	 * 
	 * @param groupID id of the group
	 * @return the group
	 */
	public IbiGroup getGroup(String groupID) throws Exception;
}
