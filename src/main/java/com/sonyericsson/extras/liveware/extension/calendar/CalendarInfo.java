/*
 * An immutable pair of a calendar's provider id and display name, filled by
 * CalendarAdapter.getCalendars. The id is the value that visibility preferences are keyed on.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

/**
 * A calendar on the phone.
 */
public class CalendarInfo {

    /** The calendar id. */
    private final long mId;

    /** The calendar display name. */
    private final String mName;

    /**
     * Create CalendarInfo.
     *
     * @param id The calendar id.
     * @param name The calendar display name.
     */
    public CalendarInfo(long id, String name) {
        mId = id;
        // The name may be null when the provider row has none.
        mName = name;
    }

    /**
     * @return The calendar id.
     */
    public long getId() {
        return mId;
    }

    /**
     * @return The calendar display name.
     */
    public String getName() {
        return mName;
    }
}
