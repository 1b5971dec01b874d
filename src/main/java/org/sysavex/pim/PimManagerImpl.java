package org.sysavex.pim;

import java.util.Vector;

import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Implementation of Personal Information Manager (PIM).
 * <p>
 * A PIM provides a set of function that may exist for example in mobile device
 * but not in a computer. For example to send an email or a SMS, or to call a
 * number.
 * <p>
 * Wrapper delegating all operations to native PIM.
 * <p>
 * Some Native PIM implementation provides functions
 * <ul>
 * <li>Email</li>
 * <li>SMS</li>
 * <li>Calendar</li>
 * <li>Call</li>
 * <li>Contact</li>
 * </ul>
 * <p>
 * Some Native PIM does not support all functions.
 * 
 * 
 */
public class PimManagerImpl implements PimManager {

	private static final IbiLoggerInterface LOG = Log
			.getLog(PimManagerImpl.class.getName());

	/**
	 * Created lazily by getInstance and kept for as long as the class stays loaded.
	 */
	private static PimManagerImpl singleton = null;

	/**
	 * Synchronized so that concurrent first calls build only one instance. If the constructor
	 * throws, singleton stays null and the next call tries to load the native class again.
	 */
	public synchronized static PimManagerImpl getInstance() {
		if (singleton == null) {
			singleton = new PimManagerImpl();
		}
		return singleton;
	}

	/**
	 * Set only in the constructor, which throws on any load failure, so it is non-null in every
	 * constructed instance.
	 */
	private PimManager nativePimManager;

	/**
	 * The native class is looked up by name at run time, so this class compiles without it. A
	 * missing class, a missing no-argument constructor or an inaccessible one is caught below. A
	 * class that does not implement PimManager fails the cast with a ClassCastException that is
	 * not caught here.
	 */
	private PimManagerImpl() {
		// load the native implementation by reflection
		try {
			nativePimManager = (PimManager) Class.forName(
					"org.sysavex.platform.pim.NativePimManager").newInstance();
		} catch (InstantiationException e) {
			// All three load failures become the same unchecked NullPointerException. getInstance
			// therefore declares nothing, callers cannot tell the causes apart, and the original
			// exception is not attached.
			throw new NullPointerException("No native class for PimManager");

		} catch (IllegalAccessException e) {
			throw new NullPointerException("No native class for PimManager");
		} catch (ClassNotFoundException e) {
			throw new NullPointerException("No native class for PimManager");
		}

	}

	/**
	 * Call the phone number
	 * 
	 * @param phoneNumber
	 *            the phone number to call
	 */
	public void callNumber(String phoneNumber) throws Exception {
		// Every operation below forwards its arguments unchanged to the native manager. No
		// argument or capability checks happen here, and exceptions from the native side reach the
		// caller as they are.
		nativePimManager.callNumber(phoneNumber);

	}

	/**
	 * Query whether currently loaded PIM implementation supports non-interactive
	 * SMS sending
	 * 
	 * @return true if non-interactive SMS send is possible, false otherwise
	 */
	public boolean isSilentSMSSupported() {
		// The capability queries only report. The send methods here do not consult them, so what
		// happens on an unsupported send is up to the native implementation.
		return nativePimManager.isSilentSMSSupported();
	}

	/**
	 * Query whether currently loaded PIM implementation supports sending SMS
	 * interactively
	 * 
	 * @return true sending SMS interactively is possible, false otherwise
	 */
	public boolean isInteractiveSMSSupported() {
		return nativePimManager.isInteractiveSMSSupported();
	}

	/**
	 * Query whether currently loaded PIM implementation supports non-interactive
	 * email send
	 * 
	 * @return true if non-interactive email send is possible, false otherwise
	 */
	public boolean isSilentEmailSupported() {
		return nativePimManager.isSilentEmailSupported();
	}

	/**
	 * Query whether currently loaded PIM implementation supports interactive
	 * email send
	 * 
	 * @return true if interactive email send is possible, false otherwise
	 */
	public boolean isInteractiveEmailSupported() {
		return nativePimManager.isInteractiveEmailSupported();
	}

	/**
	 * Query whether currently loaded PIM implementation supports Calendar
	 * creation
	 * 
	 * @return true if calendar creation is supported, false otherwise
	 */
	public boolean isCalendarCreationSupported() throws Exception {
		// Unlike the other capability queries, this one declares Exception.
		return nativePimManager.isCalendarCreationSupported();
	}

	/**
	 * Creates a Calendar on the mobile side
	 * 
	 * @param calendar
	 *            native implementation of this calendar
	 * 
	 * @return the generated id for this calendar if success creation
	 * @throws Exception
	 */
	public String createCalendar(IbiCalendar calendar) throws Exception {
		return nativePimManager.createCalendar(calendar);

	}

	/**
	 * Get a Calendar on the mobile side
	 * 
	 * @param calendarId
	 *            get the calendar id
	 * 
	 * @return null is does not exist, an IbiCalendar otherwise
	 * @throws Exception
	 */
	public IbiCalendar getCalendar(String calendarId) throws Exception {
		return nativePimManager.getCalendar(calendarId);
	}

	/**
	 * Delete a Calendar.
	 * 
	 * @param calendarid
	 *            the calendar id to delete
	 * 
	 * @return true in case of success, false otherwise
	 * @throws Exception
	 */
	public boolean deleteCalendar(String calendarid) throws Exception {
		return nativePimManager.deleteCalendar(calendarid);
	}

	/**
	 * Creates an Event in the given calendar
	 * 
	 * @param ibieventObj
	 *            Sysavex event object internally converted to native event to
	 *            stored
	 * @param calendarId
	 *            id of the calendar storing the Event
	 * 
	 * @return unique id that represent the generated event
	 * @throws Exception
	 */
	public String createEvent(IbiEvent ibieventObj, String calendarId)
			throws Exception {
		return nativePimManager.createEvent(ibieventObj, calendarId);
	}

	/**
	 * Delete an event,returns true in case result has been successfully deleted.
	 * 
	 * @param eventId
	 *            of events to delete
	 * @param calendarId
	 *            of the events to delete
	 * @throws Exception
	 */
	public boolean deleteEvent(String eventId, String calendarId)
			throws Exception {
		return nativePimManager.deleteEvent(eventId, calendarId);
	}

	/**
	 * Get an Event from the given Calendar and Event Id
	 * 
	 * @param eventId
	 *            of the event to get
	 * @param calendarId
	 *            of the event to get
	 * @return the corresponding IbiEvent if success, null otherwise
	 * @throws Exception
	 */
	public IbiEvent getEvent(String eventId, String calendarId) throws Exception {
		return nativePimManager.getEvent(eventId, calendarId);
	}

	/**
	 * Get all events inside the calendar between a start and an end date.
	 * 
	 * @param startDate
	 *            , the starting date
	 * @param endDate
	 *            , the ending date
	 * @param calendarId
	 *            of the events to get
	 * 
	 * @return <IbiEvent>,all indexed events as vector of IbiEvent.
	 * @throws Exception
	 *             .
	 */

	public Vector getEventsBetween(long startDate, long endDate,
			String calendarId) throws Exception {
		// The dates are passed as given, with no ordering check here. The returned Vector holds
		// IbiEvent objects.
		return nativePimManager.getEventsBetween(startDate, endDate, calendarId);
	}

	/**
	 * Update an existing Event.
	 * 
	 * @param ibieventObj
	 *            with the event updated
	 * @param calendarId
	 *            of the event to update
	 * @return true, if the event has been updated
	 * @throws Exception
	 *             .
	 */
	public boolean updateEvent(IbiEvent ibieventObj, String calendarId)
			throws Exception {
		return nativePimManager.updateEvent(ibieventObj, calendarId);
	}

	/**
	 * Get all accessible calendars Id on the mobile platform
	 * 
	 * @return an array containing all the calendar ID
	 * @throws Exception
	 */
	public String[] getCalendarsId() throws Exception {
		return nativePimManager.getCalendarsId();
	}

	/**
	 * Sends sms message interactively. Implementation depends on the underlying
	 * PIM implementation.
	 * 
	 * @param smsContentObj
	 *            content of the sms
	 * @throws Exception
	 */
	public void sendSMSInteractive(SMSContent smsContentObj) throws Exception {
		nativePimManager.sendSMSInteractive(smsContentObj);
	}

	/**
	 * Sends sms message non interactively. Implementation depends on the
	 * underlying PIM implementation.
	 * 
	 * @param smsContentObj
	 *            content of the sms
	 * @throws Exception
	 */
	public void sendSMSSilent(SMSContent smsContentObj) throws Exception {
		nativePimManager.sendSMSSilent(smsContentObj);
	}

	/**
	 * Sends sms message. Implementation depends on the underlying PIM
	 * implementation.
	 * 
	 * @param smsContentObj
	 *            content of the sms
	 * @throws Exception
	 */
	public void sendSMS(SMSContent smsContentObj) throws Exception {
		// Whether this sends silently or interactively is decided by the native implementation.
		nativePimManager.sendSMS(smsContentObj);
	}

	/**
	 * Sends Email message interactively. Implementation depends on the
	 * underlying PIM implementation.
	 * 
	 * @param emailObj
	 *            content of the email
	 * @throws Exception
	 */
	public void sendEmailInteractive(EmailContent emailObj) throws Exception {
		nativePimManager.sendEmailInteractive(emailObj);
	}

	/**
	 * Sends EMail message non interactively. Implementation depends on the
	 * underlying PIM implementation.
	 * 
	 * @param emailObj
	 *            content of the email
	 * @throws Exception
	 */
	public void sendEmailSilent(EmailContent emailObj) throws Exception {
		nativePimManager.sendEmailSilent(emailObj);
	}

	/**
	 * Sends EMail message using underlying capability
	 * 
	 * @param emailObj
	 *            content of the email
	 * @throws Exception
	 */
	public void sendEmail(EmailContent emailObj) throws Exception {
		// As with sendSMS, the native implementation chooses the silent or interactive path.
		nativePimManager.sendEmail(emailObj);
	}

	/**
	 * create a contacts and stores the contact on PIM
	 * 
	 * @param contactObj
	 *            contact to create
	 * @throws Exception
	 */
	public String createContact(IbiContact contactObj) throws Exception {
		// Returns the id produced by the native PIM. Pass it as contactID to getContact,
		// updateContact, deleteContact and the group methods.
		return nativePimManager.createContact(contactObj);
	}

	/**
	 * create a group and stores the group on PIM
	 * 
	 * @param groupObj
	 *            group to create
	 * @throws Exception
	 */
	public String createGroup(IbiGroup groupObj) throws Exception {
		return nativePimManager.createGroup(groupObj);
	}

	/**
	 * add contact to group group and stores the group on PIM
	 * 
	 * @param groupID
	 *            id of the group
	 * @param contactID
	 *            contact obj to add to group
	 * @throws Exception
	 */
	public boolean addContactToGroup(String groupID, String contactID)
			throws Exception {
		return nativePimManager.addContactToGroup(groupID, contactID);
	}

	/**
	 * delete group
	 * 
	 * @param groupID
	 *            id of the group to delete
	 * @throws Exception
	 */
	public boolean deleteGroup(String groupID) throws Exception {
		return nativePimManager.deleteGroup(groupID);
	}

	/**
	 * delete contact
	 * 
	 * @param contactID
	 *            id of the contact to delete
	 * @throws Exception
	 */
	public boolean deleteContact(String contactID) throws Exception {
		return nativePimManager.deleteContact(contactID);
	}

	/**
	 * delete a contact from group stores the group on PIM
	 * 
	 * @param groupID
	 *            id of the group
	 * @param contactID
	 *            contact obj to delete to group
	 * @throws Exception
	 */
	public boolean deleteContactFromGroup(String groupID, String contactID)
			throws Exception {
		return nativePimManager.deleteContactFromGroup(groupID, contactID);
	}

	/**
	 * update of contact on PIM
	 * 
	 * @param contactObj
	 *            contact content with id to replace
	 * @throws Exception
	 */
	public boolean updateContact(IbiContact contactObj) throws Exception {
		return nativePimManager.updateContact(contactObj);
	}

	/**
	 * update of group in PIM on mobile
	 * 
	 * @param groupObj
	 *            content of group
	 * @throws Exception
	 */
	public boolean updateGroup(IbiGroup groupObj) throws Exception {
		return nativePimManager.updateGroup(groupObj);
	}

	/**
	 * get all groups in Pim object
	 * 
	 * @return Vector
	 * @throws Exception
	 *             exception in case operatoin not supported or processing error
	 */
	public Vector getAllGroups() throws Exception {
		return nativePimManager.getAllGroups();
	}

	/**
	 * get all contacts in Pim object
	 * 
	 * @return Vector
	 * @throws Exception
	 *             exception in case operatoin not supported or processing error
	 */
	public Vector getAllContacts() throws Exception {
		return nativePimManager.getAllContacts();
	}

	/**
	 * get contacts which are in the sysavex group
	 */
	public Vector getSysavexContacts() throws Exception {
		// Which group counts as the sysavex group is decided by the native implementation.
		return nativePimManager.getSysavexContacts();
	}

	/**
	 * get all contacts in groups in Pim object
	 * 
	 * @param groupID
	 *            id of the group
	 * @return Vector
	 * @throws Exception
	 *             exception in case operatoin not supported or processing error
	 */
	public Vector getContactsFromGroup(String groupID) throws Exception {
		return nativePimManager.getContactsFromGroup(groupID);
	}

	/**
	 * get contact in pim object
	 * 
	 * @return IbiContact
	 * @throws Exception
	 *             exception in case operatoin not supported or processing error
	 */
	public IbiContact getContact(String contactID) throws Exception {
		return nativePimManager.getContact(contactID);
	}

	/**
	 * get group in pim object
	 * 
	 * @return IbiGroup
	 * @throws Exception
	 *             exception in case operatoin not supported or processing error
	 */
	public IbiGroup getGroup(String groupID) throws Exception {
		return nativePimManager.getGroup(groupID);
	}
}
