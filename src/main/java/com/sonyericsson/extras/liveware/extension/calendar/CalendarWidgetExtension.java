package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;
import com.sonyericsson.extras.liveware.extension.util.widget.SmartWatchWidgetImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class represents calendar widget and contains / receives information
 * related to it.
 */
public class CalendarWidgetExtension extends NotificationWidgetExtension {

    /** Calendar observer. */
    private CalendarContentObserver mCalendarContentObserver = null;

    /** Preference change listener. */
    private PreferenceListener mPreferenceListener = null;

    /**
     * Creates an instance of {@link CalendarWidgetExtension} class.
     *
     * @param context The context.
     * @param handler The handler to use.
     * @param hostAppPackageName Package name of host application.
     * @param noEventsText Resource id of text which should be shown if there
     *            are no events.
     */
    public CalendarWidgetExtension(final Context context, final Handler handler,
            final String hostAppPackageName, final int noEventsText) {
        super(context, handler, hostAppPackageName,
                CalendarExtension.EXTENSION_KEY, noEventsText,
                R.drawable.newman_calendar_widget_icn);
    }

    /**
     * Registration happens only while a field is null, so repeated calls leave exactly one
     * observer and one listener registered. The observer watches the calendars URI and its
     * descendants.
     */
    @Override
    public void onStartRefresh() {
        super.onStartRefresh();
        if (mCalendarContentObserver == null) {
            // onChange callbacks for this observer run on mHandler.
            mCalendarContentObserver = new CalendarContentObserver(mHandler);
            mContext.getContentResolver().registerContentObserver(
                    CalendarAdapter.getCalendarUriByPath(CalendarExtension.CP_CALENDARS), true,
                    mCalendarContentObserver);
        }

        if (mPreferenceListener == null) {
            mPreferenceListener = new PreferenceListener();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        }
    }

    /**
     * Both fields are reset to null after unregistering so that a later onStartRefresh registers
     * fresh instances. The base class is stopped last, the reverse of onStartRefresh.
     */
    @Override
    public void onStopRefresh() {
        if (mCalendarContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mCalendarContentObserver);
            mCalendarContentObserver = null;
        }

        if (mPreferenceListener != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
            mPreferenceListener = null;
        }

        super.onStopRefresh();
    }

    /**
     * Updates the widget to display the current state.
     *
     * @param doCompare
     *            If {@code true}, widget will not be updated if the data it
     *            should display has not changed.
     *
     *            If {@code false} the widget will always be updated, no
     *            comparison will be made.
     */
    @Override
    protected void updateWidget(boolean doCompare) {
        Dbg.d("updateWidget");

        CalendarWidgetEvent newEvent = getEvent();
        // The update is skipped only when comparing and the new event equals the last one, or both
        // are null.
        if (doCompare
                && ((mLastEvent != null && mLastEvent.equals(newEvent)) || mLastEvent == null
                        && newEvent == null)) {
            Dbg.d("No change in widget data. No update.");
        } else {
            mLastEvent = newEvent;
            SmartWatchWidgetImage image;
            if (newEvent == null) {
                image = new SmartWatchWidgetImage(mContext);
                image.setText(getNoEventsText());
                image.setIconByResourceId(mDefaultSourceIconResourceId);
            } else {
                image = new SmartWatchCalendarWidgetImage(
                        mContext, newEvent);
                image.setIconByUri(getSourceIconUri(newEvent.getSourceId()));

                // Any pending refresh for this key is cancelled first, so this branch leaves at
                // most one scheduled refresh.
                cancelScheduledRefresh(mExtensionKey);
                // The distance is absolute, so a per-minute refresh is scheduled both for events
                // up to 61 minutes ahead and for those that began up to 61 minutes ago.
                final long millisDiff = Math.abs(newEvent.getTime() - System.currentTimeMillis());
                if (millisDiff < 61 * DateUtils.MINUTE_IN_MILLIS) {
                    // The refresh lands on the next minute boundary at least one second ahead,
                    // keeping the milliseconds. 10:15:30.250 gives 10:16:00.250, while
                    // 10:15:59.500 gives 10:17:00.500.
                    final GregorianCalendar calendarNextEventTime = new GregorianCalendar();
                    calendarNextEventTime.add(Calendar.SECOND, 1);
                    calendarNextEventTime.add(Calendar.MINUTE, 1);
                    calendarNextEventTime.set(Calendar.SECOND, 0);

                    scheduleRefresh(calendarNextEventTime.getTimeInMillis(), mExtensionKey);
                }
            }
            showBitmap(image.getBitmap());
        }
    }

    /**
     * Returns null only when there is no event row. If the alert lookup finds nothing, an event is
     * still returned without name or title.
     */
    @Override
    protected CalendarWidgetEvent getEvent() {
        CalendarWidgetEvent event = null;
        Cursor cursor = null;
        try {
            cursor = getEventCursor();
            if (cursor == null) {
                return null;
            }

            // The event is created before the alert lookup so that time, day, count and source id
            // are set even when the alert is missing.
            event = new CalendarWidgetEvent(mContext);

            String alertId = cursor.getString(cursor
                    .getColumnIndexOrThrow(Notification.Event.FRIEND_KEY));
            ArrayList<String> args = new ArrayList<String>();
            args.add(alertId);

            if (alertId != null) {
                Cursor eventCursor = CalendarAdapter.getAlertByIds(mContext, args);
                try {
                    if (eventCursor != null && eventCursor.moveToFirst()) {

                        event.setName(eventCursor.getString(eventCursor
                                .getColumnIndex("title")));
                        // An empty title falls back to the description.
                        if (TextUtils.isEmpty(event.getName())) {
                            event.setName(eventCursor.getString(eventCursor
                                    .getColumnIndex("description")));
                        }

                        boolean allDay = eventCursor.getInt(eventCursor
                                .getColumnIndexOrThrow("allDay")) == 1;
                        long startTime = eventCursor.getLong(eventCursor
                                .getColumnIndex("begin"));
                        long endTime = eventCursor.getLong(eventCursor
                                .getColumnIndex("end"));
                        String timeStringLabel = CalendarAdapter.getMeetingTimeString(mContext,
                                startTime, endTime, allDay);
                        event.setTitle(timeStringLabel);

                        String location = eventCursor.getString(eventCursor
                                .getColumnIndex("eventLocation"));
                        if (!TextUtils.isEmpty(location)) {
                            event.setLocation(location);
                        }
                    } else {
                        // When the alert is gone, the background service is asked to purge
                        // obsoleted events. The widget still shows this event for now.
                        Dbg.e("alert " + alertId + " not found when displaying widget, "
                                + "refreshing database...");
                        Intent intent = new Intent(
                                CalendarBackgroundService.ACTION_DELETE_OBSOLETED_EVENTS);
                        intent.setClass(mContext, CalendarBackgroundService.class);
                        mContext.startService(intent);
                    }
                } finally {
                    if (eventCursor != null) {
                        eventCursor.close();
                    }
                }
            }

            event.setTime(cursor.getLong(cursor
                    .getColumnIndexOrThrow(Notification.Event.PUBLISHED_TIME)));

            GregorianCalendar date = new GregorianCalendar();
            date.setTimeInMillis(cursor.getLong(cursor
                    .getColumnIndexOrThrow(Notification.Event.PUBLISHED_TIME)));
            // The day is taken in the default time zone and is not zero-padded, so the 5th gives
            // "5".
            event.setDayOfMonth(Integer.toString(date.get(Calendar.DAY_OF_MONTH)));

            event.setCount(getCount());
            event.setSourceId(cursor.getLong(cursor
                    .getColumnIndexOrThrow(Notification.Event.SOURCE_ID)));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * Prefers the earliest event published after now, and otherwise the most recently published
     * event of the source. Returns null when the source is unknown or has no events. A returned
     * cursor is on its first row, and the caller must close it.
     */
    @Override
    protected Cursor getEventCursor() {
        Cursor cursor = null;
        long now = System.currentTimeMillis();
        long sourceId = NotificationUtil.getSourceId(mContext, CalendarExtension.SOURCE_KEY_ALERTS);
        // A source id of -1 means the source is not registered, so no query is made and null is
        // returned.
        if (sourceId != -1) {
            cursor = NotificationUtil.queryEvents(mContext, EVENT_PROJECTION,
                    Notification.Event.PUBLISHED_TIME + ">" + now + " AND "
                            + Notification.Event.SOURCE_ID + " = " + sourceId,
                    null, Notification.Event.PUBLISHED_TIME + " asc limit 1");

            if (cursor == null || !cursor.moveToFirst()) {

                // The first cursor is closed before the variable is reused, so it is not leaked.
                if (cursor != null) {
                    cursor.close();
                }

                cursor = NotificationUtil.queryEvents(
                        mContext,
                        EVENT_PROJECTION,
                        Notification.Event.SOURCE_ID + " = " + sourceId,
                        null,
                        Notification.Event.PUBLISHED_TIME + " desc limit 1");

                if (cursor == null) {
                    return null;
                }

                if (!cursor.moveToFirst()) {

                    cursor.close();

                    return null;
                }
            }
        }
        return cursor;
    }

    /**
     * Gets localized text to show when there is no event. Depending on
     * whether the phone has no calendars, or has calendars but none of them
     * enabled, a matching text is returned. Otherwise the super method
     * provides the text.
     *
     * @return the no events text
     */
    @Override
    protected String getNoEventsText() {
        String noEventsText = "";
        // The no-calendars text takes precedence over the none-enabled text.
        if (!CalendarAdapter.hasPhoneCalendars(mContext)) {
            Dbg.d("Widget: No calendars");
            noEventsText = mContext.getString(R.string.widget_no_calendars_in_phone);
        } else if (!CalendarAdapter.hasEnabledCalendars(mContext)) {
            Dbg.d("Widget: No enabled calendars");
            noEventsText = mContext.getString(R.string.widget_no_calendars_in_extension);
        } else {
            Dbg.d("Widget: No events");
            noEventsText = super.getNoEventsText();
        }

        return noEventsText;
    }

    /**
     * Handles a touch on the widget. If the phone has calendars but none is
     * enabled, CalendarPreferenceActivity is started so the user can select
     * which calendars to show.
     */
    @Override
    public void onTouch(int type, int x, int y) {
        // Touches outside the active area are ignored entirely.
        if (!SmartWatchConst.ACTIVE_WIDGET_TOUCH_AREA.contains(x, y)) {
            Dbg.d("Touch outside active area x: " + x + " y: " + y);
            return;
        }
        // in case phone has calendars but none visible,
        // start CalendarPreferenceActivity
        if (CalendarAdapter.hasPhoneCalendars(mContext)
                && !CalendarAdapter.hasEnabledCalendars(mContext)) {
            final Intent intent = new Intent(mContext, CalendarPreferenceActivity.class);
            // The flag is needed because mContext is not necessarily an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            super.onTouch(type, x, y);
        }
    }

    /**
     * The observer that gets notified when the calendar content provider
     * changes.
     */
    private class CalendarContentObserver extends ContentObserver {

        /**
         * Creates a new content observer.
         *
         * @param handler
         *            The handler to run onChange() on.
         */
        public CalendarContentObserver(final Handler handler) {
            super(handler);
        }

        /**
         * Updates the widget when the calendar provider changes.
         *
         * @param selfChange
         *            Is this caused by a update from within the extension?
         */
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            // Passes false so the widget is redrawn even if the chosen event compares equal to the
            // last one.
            updateWidget(false);
        }
    }

    /**
     * Simple preference listener that makes sure that the widget is updated
     * when a relevant preference is changed.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Updates the widget if a relevant preference changes.
         *
         * @param prefs The preferences.
         * @param key The preference key.
         */
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            // Only keys containing "calendar_visible" trigger a forced redraw. All other
            // preference changes are ignored.
            if (key.contains(CalendarExtension.PREF_CALENDAR_VISIBLE)) {
                updateWidget(false);
            }
        }
    }
}
