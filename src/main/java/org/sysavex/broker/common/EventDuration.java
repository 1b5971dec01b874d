/*
 * Holds four fixed duration values, each a single shared instance of a small subclass whose
 * constructor sets value to its own name. toString returns that name and valueOf maps it back to
 * the same instance, so durations compare with ==.
 */
package org.sysavex.broker.common;

public class EventDuration {
	
	public static final EventDuration hour = new hour();
	public static final EventDuration day = new day();
	public static final EventDuration week = new week();
	public static final EventDuration month = new month();

	protected String value;
	
	public String toString()
	{
		return value;
	}

	
	/**
	 * Matches only the exact lowercase names and returns null for anything else; a null name
	 * throws NullPointerException.
	 */
	public static EventDuration valueOf(String name)
	{
		if(name.equals("hour"))
			return hour;
		else if(name.equals("day"))
			return day;
		else if(name.equals("week"))
			return week;
		else if(name.equals("month"))
			return month;
		
		return null;
	}

	// Each duration carries its own name as value, so toString() and valueOf() round-trip.
	static class hour extends EventDuration {
		hour() {
			value = "hour";
		}
	}

	static class day extends EventDuration {
		day() {
			value = "day";
		}
	}

	static class week extends EventDuration {
		week() {
			value = "week";
		}
	}

	static class month extends EventDuration {
		month() {
			value = "month";
		}
	}
}
