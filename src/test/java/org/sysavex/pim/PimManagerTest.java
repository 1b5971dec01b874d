/*
 * Drives the PimManager of a running platform through contacts, groups, calendars, events, SMS,
 * email and calls. Results are checked through NativePimManager, whose static getters record what
 * was sent or called.
 */
package org.sysavex.pim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;
import org.sysavex.platform.pim.NativePimManager;

public class PimManagerTest {

	@Test
	public void contactsCalendarsAndMessagesReachTheNativePim() throws Exception {
		PimManager pim = TestPlatform.start().getPimManager();

		IbiContact contact = new IbiContact();
		contact.setFirstName("Ann");
		String contactId = pim.createContact(contact);
		IbiGroup group = new IbiGroup();
		group.setName("friends");
		String groupId = pim.createGroup(group);
		assertTrue(pim.addContactToGroup(groupId, contactId));
		// The group returns the very contact object that was stored, not a copy.
		assertSame(contact, pim.getContactsFromGroup(groupId).elementAt(0));
		assertEquals("friends", pim.getGroup(groupId).getName());

		IbiCalendar calendar = new IbiCalendar();
		String calendarId = pim.createCalendar(calendar);
		assertTrue(pim.getCalendarsId().length > 0);
		IbiEvent late = new IbiEvent();
		// This event spans 600000 to 660000 ms, past the query window of 0 to 300000. The early
		// event, 60000 to 120000, falls inside, so only it is returned.
		late.setDate(Long.valueOf(600000), Long.valueOf(660000), false);
		IbiEvent early = new IbiEvent();
		early.setDate(Long.valueOf(60000), Long.valueOf(120000), false);
		pim.createEvent(late, calendarId);
		String earlyId = pim.createEvent(early, calendarId);
		assertEquals(early, pim.getEvent(earlyId, calendarId));
		assertArrayEquals(new Object[] { early }, pim.getEventsBetween(0, 300000, calendarId).toArray());
		assertTrue(pim.deleteCalendar(calendarId));
		// Deleting a calendar also makes its events unreachable.
		assertNull(pim.getEvent(earlyId, calendarId));

		SMSContent sms = new SMSContent();
		pim.sendSMS(sms);
		EmailContent mail = new EmailContent();
		pim.sendEmailSilent(mail);
		pim.callNumber("+33 1 23");
		// The checks use contains, so entries recorded by other calls do not disturb them.
		assertTrue(NativePimManager.getSentSms().contains(sms));
		assertTrue(NativePimManager.getSentEmails().contains(mail));
		assertTrue(NativePimManager.getCalledNumbers().contains("+33 1 23"));
	}
}
