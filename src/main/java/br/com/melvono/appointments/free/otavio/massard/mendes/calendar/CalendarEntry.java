/*
 * Holds one calendar choice as an id and its shown name; the no-argument constructor leaves the id
 * 0 and the name null.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.calendar;

public class CalendarEntry {

    private int calendarId;
    private String displayName;

    public CalendarEntry() {
    }

    public CalendarEntry(final int calendarId, final String displayName) {
        this.calendarId  = calendarId;
        this.displayName = displayName;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public String getDisplayName() {
        return displayName;
    }

}
