package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetEvent;

/**
 * Implementation of a calendar event.
 */
public class CalendarWidgetEvent extends NotificationWidgetEvent {

    /** Event Location. */
    protected String mLocation = null;

    /**
     * String representation of the day of the month.
     */
    protected String mDayOfMonth = null;

    /**
     * Create CalendarWidgetEvent.
     * 
     */
    public CalendarWidgetEvent(Context hostAppContext) {
        super(hostAppContext);
    }

    @Override
    public boolean equals(Object o) {
        // Two events are equal only if the base fields match and both location and day of month
        // match. TextUtils.equals treats two nulls as equal.
        if (super.equals(o) && o instanceof CalendarWidgetEvent) {
            CalendarWidgetEvent event = (CalendarWidgetEvent) o;
            return TextUtils.equals(mLocation, event.mLocation) &&
                    TextUtils.equals(mDayOfMonth, event.mDayOfMonth);
        } else {
            return false;
        }
    }

    /**
     * Get the event location.
     * 
     * @return The event location.
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Set the location of the event.
     * 
     * @param location The event location.
     */
    public void setLocation(String location) {
        mLocation = location;
    }

    /**
     * Get string representation of the day of the month.
     * 
     * @return String representation of the day of the month.
     */
    public String getDayOfMonth() {
        return mDayOfMonth;
    }

    /**
     * Set string representation of the day of the month.
     * 
     * @param dayOfMonth String representation of the day of the month.
     */
    public void setDayOfMonth(String dayOfMonth) {
        mDayOfMonth = dayOfMonth;
    }
}
