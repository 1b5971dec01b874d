package org.sysavex.platform.calendar.data;

/**
 * This class represents a generic calendar
 */
public class IbiCalendar {
    /**
     * The unique id of this calendar
     */
    private String uid = "";

    /**
     * The name of this calendar
     */
    private String title = "";
    
    /**
     * The color of this calendar
     */
    private Color calendarColor = new Color(0.0F, 0.0F, 0.0F, 0.0F);

    /**
     * @return Returns the title.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @param title
     *            The title to set.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return Returns the calendarColor.
     */
    public Color getCalendarColor() {
        // Returns the stored instance itself, not a copy.
        return this.calendarColor;
    }

    /**
     * @param calendarColor
     *            The calendarColor to set.
     */
    public void setCalendarColor(Color calendarColor) {
        // No null check: a null color is stored as given and replaces the all-zero default.
        this.calendarColor = calendarColor;
    }

    /**
     * @param newuid
     *            the new unique id to set for this calendar
     */
    public void setUID(String newuid) {
        // A null uid is stored as given and replaces the empty-string default.
        uid = newuid;
    }

    /**
     * @return the uid of this calendar
     */
    public String getUID() {
        return uid;
    }
}
