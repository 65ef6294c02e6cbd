/*
 * Copies one alert row, together with its event's columns, out of a cursor positioned on that row,
 * so the values stay usable after the cursor closes. Columns are looked up by name, so the cursor
 * must carry every column that CalendarAdapter's ALERT_PROJECTION selects. A missing column makes
 * getColumnIndexOrThrow throw IllegalArgumentException.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.database.Cursor;

/**
 * A calendar alert with the event it belongs to, read from a row of the
 * calendar_alerts table.
 */
public class CalendarAlert {

    /** The alert id. */
    public final long mId;
    /** The event id. */
    public final long mEventId;
    /** The alert state: 0 scheduled, 1 fired, 2 dismissed. */
    public final int mState;
    /** The event title. */
    public final String mTitle;
    /** The begin time of the event instance. */
    public final long mBegin;
    /** The end time of the event instance. */
    public final long mEnd;
    /** True for an all day event. */
    public final boolean mIsAllDay;
    /** The time zone of the event. */
    public final String mTimeZone;
    /** The event location. */
    public final String mLocation;
    /** The event description. */
    public final String mDescription;

    /**
     * Create CalendarAlert from the cursor's current row.
     *
     * @param c The cursor on a calendar_alerts row.
     */
    public CalendarAlert(Cursor c) {
        mId = c.getLong(c.getColumnIndexOrThrow("_id"));
        mEventId = c.getLong(c.getColumnIndexOrThrow("event_id"));
        mState = c.getInt(c.getColumnIndexOrThrow("state"));
        mTitle = c.getString(c.getColumnIndexOrThrow("title"));
        mBegin = c.getLong(c.getColumnIndexOrThrow("begin"));
        mEnd = c.getLong(c.getColumnIndexOrThrow("end"));
        // Any allDay value other than 1 counts as not all day.
        mIsAllDay = c.getInt(c.getColumnIndexOrThrow("allDay")) == 1;
        // The string fields keep null when the provider row has no value.
        mTimeZone = c.getString(c.getColumnIndexOrThrow("eventTimezone"));
        mLocation = c.getString(c.getColumnIndexOrThrow("eventLocation"));
        mDescription = c.getString(c.getColumnIndexOrThrow("description"));
    }
}
