package org.sysavex.platform.calendar.data;

import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/** A calendar event with its dates, location, notes and alarms. */
public class IbiEvent {
	private String uid; //uid
	private String title;
	private Long startDate;
	private Long endDate;
	private boolean allDay;
	private String location; //location
	private String notes;
	private Vector alarms; //longs containing TIMES for alarms to fire

	public void setUID(String newuid)
	{
		uid = newuid;
	}
	public String getUID()
	{
		return uid;
	}

	public void setTitle(String newTitle)
	{
		title = newTitle;
	}
	public String getTitle()
	{
		return title;
	}
	
	/** Set the dates associated with this event. Both dates are truncated to the minute:
	 * values from seconds and smaller intervals are ignored.
	 * */
	public void setDate(Long startdate, Long enddate, boolean isAllDay)
	{
		// Both arguments must be non-null, or unboxing throws. Integer division truncates toward
		// zero, so 125999 becomes 120000 and -90000 becomes -60000.
		long tmp1 = startdate/60000L 
			* 60000L;

		long tmp2 = enddate/60000L 
			* 60000L;


		startDate = new Long(tmp1);
		endDate = new Long(tmp2);
		allDay = isAllDay;
	}
	public Long getStartDate()
	{
		return startDate;
	}
	
	public Long getEndDate()
	{
		return endDate;
	}
	
	public boolean isAllDay()
	{
		return allDay;
	}

	public void setLocation(String newlocation)
	{
		location = newlocation;
	}
	public String getLocation()
	{
	 return location;
	}


	public void setNotes(String notesIn)
	{
		notes = notesIn;
	}
	public String getNotes()
	{
		return notes;
	}


	public void setAlarms(Vector newalarms)
	{
		alarms = newalarms;
	}
	public Vector getAlarms()
	{
		return alarms;
	}
	
	private static final IbiLoggerInterface LOG = Log.getLog(IbiEvent.class.getName());
	
  /**
   * A null field equals only a null field. Notes are never compared, dates are compared only when
   * both events are not all-day, and alarms are compared position by position.
   */
  @Override
  public boolean equals(Object event2) {
    if (this == event2) {return true;}
    if (event2 == null || getClass() != event2.getClass()) {return false;}

    IbiEvent obj = (IbiEvent) event2;
    
    if ((uid==null) && (obj.uid!=null)) {return false;}    
    if (!(uid==null) && (obj.uid==null)) {return false;}    
    if (!(uid==null) && !(obj.uid==null) && !(uid.equals(obj.uid))) {
    	return false;
    }

    if ((title==null) && (obj.title!=null)) {return false;}    
    if (!(title==null) && (obj.title==null)) {return false;}    
    if (!(title==null) && !(obj.title==null) && !(title.equals(obj.title))) {
      return false;
    }
    
    if ((location==null) && (obj.location!=null)) {return false;}    
    if (!(location==null) && (obj.location==null)) {return false;}    
    if (!(location==null) && !(obj.location==null) && !(location.equals(obj.location))) {
      return false;
    }

    if (allDay != obj.allDay) {return false;}

    if (!allDay) { //all-day events skip the date comparison
      if ((startDate==null) && (obj.startDate!=null)) {return false;}    
      if (!(startDate==null) && (obj.startDate==null)) {return false;}    
      // The other start must lie in [startDate, startDate + 1000]. With startDate 60000, the value
      // 60500 matches, while 59999 and 61001 do not.
      if (!(startDate==null) && !(obj.startDate==null) &&
          ((startDate > obj.startDate) || (obj.startDate > startDate+1000))
          //the other date may be up to one second later
      ) {return false;}

      // End dates use the same one-second window as start dates.
      if ((endDate==null) && (obj.endDate!=null)) {return false;}    
      if (!(endDate==null) && (obj.endDate==null)) {return false;}    
      if (!(endDate==null) && !(obj.endDate==null) &&
          ((obj.endDate < endDate) || (obj.endDate > endDate+1000))
      ) {return false;}
    }

    if ((alarms==null) && (obj.alarms!=null)) {return false;}    
    if (!(alarms==null) && (obj.alarms==null)) {return false;}    
    if (!(alarms==null) && !(obj.alarms==null)) { //assumes both are in the same order
      if (alarms.size() != obj.alarms.size()) {return false;}
      
      for (int x=0;x<alarms.size();x++) {
        // Every alarm element must be a Long, or the cast throws.
        long value1 = ((Long) obj.alarms.elementAt(x)).longValue();
        long value2 = ((Long) alarms.elementAt(x)).longValue();

        //"equal" when matching to the second, milliseconds are ignored
        value1 = value1 / 1000;
        // Comparison is in whole seconds: 1500 and 1999 both give 1 and match, while 999 and 1000
        // give 0 and 1 and do not.
        value2 = value2 / 1000;

        if (value1 != value2) {return false;}
      }
    }
    
    return true; //all test is passed
}

}
