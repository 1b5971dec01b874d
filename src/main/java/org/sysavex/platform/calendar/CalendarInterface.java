/*
 * Declares the calendar operations that implementations must provide: creating, deleting and
 * looking up calendars by id or name, and creating, updating, deleting and reading events within a
 * calendar named by a String id, including listing those between two long bounds; every method may
 * throw Exception.
 */
package org.sysavex.platform.calendar;

import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;

public interface CalendarInterface {
	public boolean isCalendarCreationSupported() throws Exception;

	public String createCalendar(IbiCalendar inputCal) throws Exception;

	public boolean deleteCalendar(String uid) throws Exception;

	public String createEvent(IbiEvent event, String calendarId) throws Exception;
	
	public boolean updateEvent(IbiEvent event, String calendarId)throws Exception;
	
	public boolean deleteEvent(String eventId, String calendarId) throws Exception;
	
	public IbiEvent getEvent(String eventId, String calendarId) throws Exception;

	/**
	 * The returned Vector is raw, so callers must cast its elements.
	 */
	public Vector getEventsBetween(long startDate, long endDate, String calendarId) throws Exception;

	public String[] getCalendarsId() throws Exception;

	public IbiCalendar getCalendar(String uid) throws Exception;

	public IbiCalendar getCalendarByName(String name) throws Exception;
}
