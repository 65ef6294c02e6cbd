/*
 * Static helpers read calendars, alert rows and attendees from the Calendar Content Provider and
 * turn alert times into display strings. Every query builds its URI through getCalendarUriByPath,
 * which picks the provider authority from the platform level, so callers need no version checks.
 * Calendar visibility comes from default shared preferences keyed by
 * CalendarUtil.getPreferenceKey, and both getAlertList and hasEnabledCalendars filter on it. Each
 * method that opens a cursor closes it in a finally block, except getAlertByIds, whose cursor the
 * caller owns. Alert states 0, 1 and 2 mean scheduled, fired and dismissed, and dismissAlerts only
 * moves fired alerts to dismissed.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Reads and changes the phone's calendars, calendar alerts and attendees in
 * the Calendar Content Provider.
 */
public final class CalendarAdapter {

    /** Alert state of an alert that has not fired yet. */
    private static final int STATE_SCHEDULED = 0;
    /** Alert state of a fired alert. */
    private static final int STATE_FIRED = 1;
    /** Alert state of a dismissed alert. */
    private static final int STATE_DISMISSED = 2;

    /** Attendee relationship of the organizer. */
    private static final int RELATIONSHIP_ORGANIZER = 2;

    /** Columns of an alert row, with the columns of its event. */
    private static final String[] ALERT_PROJECTION = new String[] {
            "_id", "event_id", "state", "title", "begin", "end", "allDay", "eventTimezone",
            "eventLocation", "description", "calendar_id"
    };

    /**
     * Private constructor to force static access
     */
    private CalendarAdapter() {
    }

    /**
     * Get the Calendar Content Provider URI of a table.
     *
     * @param path The table, for example "calendar_alerts".
     *
     * @return The URI.
     */
    public static Uri getCalendarUriByPath(String path) {
        String authority = oldDatabaseImplementation() ? CalendarExtension.CP_AUTHORITY_OLD
                : CalendarExtension.CP_AUTHORITY;
        return Uri.parse("content://" + authority + "/" + path);
    }

    /**
     * Check if the Calendar Content Provider predates the public calendar
     * contract, with the old authority and column names.
     *
     * @return True on the old database.
     */
    public static boolean oldDatabaseImplementation() {
        // The running SDK level decides, so the answer stays fixed for the life of the process;
        // API level 13 and below count as old.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Get the calendars on the phone.
     *
     * @param context The context.
     *
     * @return A CalendarInfo for each calendar.
     */
    public static List<CalendarInfo> getCalendars(Context context) {
        List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
        // The display name column has a different name on the old database. It is projected second
        // either way, so getString(1) reads it on both.
        String nameColumn = oldDatabaseImplementation() ? ColumnsCalendars.DISPLAY_NAME
                : "calendar_displayName";
        // A null cursor, which the resolver can return when no provider answers, gives an empty
        // list rather than an exception.
        Cursor c = context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_CALENDARS), new String[] {
                        ColumnsCalendars._ID, nameColumn
                }, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // Columns are read by position to match the two-column projection: 0 is the id
                    // and 1 is the name.
                    calendars.add(new CalendarInfo(c.getLong(0), c.getString(1)));
                }
            } finally {
                c.close();
            }
        }
        return calendars;
    }

    /**
     * @return True if the phone has a calendar.
     */
    public static boolean hasPhoneCalendars(Context context) {
        // Queries every calendar on each call. An empty result and a null cursor both give false.
        return !getCalendars(context).isEmpty();
    }

    /**
     * @return True if a calendar on the phone is visible in the extension.
     */
    public static boolean hasEnabledCalendars(Context context) {
        // Returns at the first visible calendar. With no calendars the loop never runs and the
        // result is false.
        for (CalendarInfo calendar : getCalendars(context)) {
            if (isCalendarVisible(context, calendar.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calendars are visible until the user hides them on the preference
     * screen.
     */
    private static boolean isCalendarVisible(Context context, long calendarId) {
        // A missing preference counts as visible, so a new calendar is shown until its check box
        // is cleared.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                CalendarUtil.getPreferenceKey(calendarId), true);
    }

    /**
     * Get the alerts of visible calendars that have fired, or are dismissed
     * and not yet over.
     *
     * @param context The context.
     *
     * @return The alerts.
     */
    public static List<CalendarAlert> getAlertList(Context context) {
        List<CalendarAlert> alerts = new ArrayList<CalendarAlert>();
        // Selects every fired alert, plus dismissed alerts whose end is still in the future. For
        // example, at now = 1000 a dismissed alert ending at 900 is left out, while one ending at
        // 1100 is kept. Scheduled alerts are never returned. Rows arrive sorted by begin time,
        // earliest first.
        Cursor c = context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS), ALERT_PROJECTION,
                "state = ? OR (state = ? AND end > ?)", new String[] {
                        Integer.toString(STATE_FIRED), Integer.toString(STATE_DISMISSED),
                        Long.toString(System.currentTimeMillis())
                }, "begin ASC");
        if (c != null) {
            try {
                // The index is looked up once, before the loop. If the provider lacks the column
                // this throws, and the finally block still closes the cursor.
                int calendarColumn = c.getColumnIndexOrThrow("calendar_id");
                while (c.moveToNext()) {
                    // Visibility is checked in Java rather than in the selection, so rows of
                    // hidden calendars are read and then skipped.
                    if (isCalendarVisible(context, c.getLong(calendarColumn))) {
                        alerts.add(new CalendarAlert(c));
                    }
                }
            } finally {
                c.close();
            }
        }
        return alerts;
    }

    /**
     * Get a cursor on alerts.
     *
     * @param context The context.
     * @param ids The alert ids.
     *
     * @return A cursor on the alerts with their event's columns. The caller
     *         closes it.
     */
    public static Cursor getAlertByIds(Context context, List<String> ids) {
        // Each id becomes one placeholder. Three ids give "_id IN (?,?,?)", with the ids bound in
        // list order.
        return context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS), ALERT_PROJECTION,
                "_id IN (" + getPlaceholders(ids.size()) + ")",
                ids.toArray(new String[ids.size()]), null);
    }

    /**
     * Dismiss fired alerts.
     *
     * @param context The context.
     * @param ids The alert ids.
     *
     * @return The number of dismissed alerts.
     */
    public static int dismissAlerts(Context context, List<Long> ids) {
        // Returning before any provider call also keeps the IN clause from being empty.
        if (ids.isEmpty()) {
            return 0;
        }
        // The state argument goes first because its placeholder comes first in the selection. The
        // ids follow in list order to fill the IN clause.
        List<String> args = new ArrayList<String>();
        args.add(Integer.toString(STATE_FIRED));
        for (Long id : ids) {
            args.add(id.toString());
        }
        ContentValues values = new ContentValues();
        // Only the state column changes. The "state = ?" condition limits the update to alerts
        // that are still fired, so scheduled or already dismissed ids are left alone and are not
        // counted in the result.
        values.put("state", STATE_DISMISSED);
        return context.getContentResolver().update(
                getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS), values,
                "state = ? AND _id IN (" + getPlaceholders(ids.size()) + ")",
                args.toArray(new String[args.size()]));
    }

    /**
     * @return "?,?,?" with count question marks.
     */
    private static String getPlaceholders(int count) {
        // A count of 3 gives "?,?,?" and a count of 0 gives the empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * @return The earliest alarm time after now of a scheduled alert, 0 if
     *         none.
     */
    public static long getNextAlertFireTime(Context context) {
        // Reads alarmTime from scheduled rows, so 0 means no scheduled alert is due after now.
        return getNextAlertTime(context, "alarmTime", STATE_SCHEDULED);
    }

    /**
     * @return The earliest end time after now of a dismissed alert, 0 if none.
     */
    public static long getNextDismissedAlertEndTime(Context context) {
        // Uses the end of dismissed rows, which is the moment getAlertList stops returning such an
        // alert.
        return getNextAlertTime(context, "end", STATE_DISMISSED);
    }

    /**
     * Get the earliest time after now in a column of the alerts in a state.
     */
    private static long getNextAlertTime(Context context, String column, int state) {
        // The result stays 0 when no row matches or the cursor is null, and callers must read 0 as
        // no time.
        long time = 0;
        // The column name is joined into the selection and the sort order, and only the two fixed
        // names from the callers above reach it. The time bound is passed as an argument.
        // Ascending order puts the earliest future time first.
        Cursor c = context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS), new String[] {
                    column
                }, "state = ? AND " + column + " > ?", new String[] {
                        Integer.toString(state), Long.toString(System.currentTimeMillis())
                }, column + " ASC");
        if (c != null) {
            try {
                // Only the first row is read, and the sort makes it the minimum.
                if (c.moveToFirst()) {
                    time = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return time;
    }

    /**
     * Get the organizer or the other attendees of an event.
     *
     * @param context The context.
     * @param eventId The event id.
     * @param organizer True for the organizer, false for the other attendees.
     *
     * @return The names, or e-mail addresses where there is no name, one a
     *         line; empty if none.
     */
    public static String getAttendees(Context context, long eventId, boolean organizer) {
        StringBuilder sb = new StringBuilder();
        // The operator switches between = and <> while the relationship value stays 2. Passing
        // false therefore returns every attendee of the event except the organizer.
        Cursor c = context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_ATTENDEES), new String[] {
                        "attendeeName", "attendeeEmail"
                }, "event_id = ? AND attendeeRelationship " + (organizer ? "=" : "<>") + " ?",
                new String[] {
                        Long.toString(eventId), Integer.toString(RELATIONSHIP_ORGANIZER)
                }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    // A blank name falls back to the e-mail column. If both are blank, the
                    // attendee is skipped.
                    if (CalendarUtil.isEmptyOrBlank(name)) {
                        name = c.getString(1);
                    }
                    if (!CalendarUtil.isEmptyOrBlank(name)) {
                        // A newline goes before every name except the first, so two attendees give
                        // "A\nB" with no trailing newline.
                        sb.append(sb.length() > 0 ? "\n" : "").append(name);
                    }
                }
            } finally {
                c.close();
            }
        }
        return sb.toString();
    }

    /**
     * Get the date and time range of an event in the event's time zone. An
     * all day event gives its dates.
     */
    public static String getMeetingDateTimeString(Context context, long begin, long end,
            boolean allDay, String timeZone) {
        // Adds the date and weekday to what formatRange shows and passes the event's time zone,
        // which formatRange replaces with UTC for all day events.
        return formatRange(context, begin, end, allDay,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY, timeZone);
    }

    /**
     * Get the time range of an event. An all day event gives its date.
     */
    public static String getMeetingTimeString(Context context, long begin, long end,
            boolean allDay) {
        // With no date flags and a null time zone, a timed event shows only its times in the
        // default zone. An all day event still shows its date, because formatRange adds
        // FORMAT_SHOW_DATE.
        return formatRange(context, begin, end, allDay, 0, null);
    }

    /**
     * Format a range with the date flags, and the time unless all day; an all
     * day event's dates are in UTC.
     */
    private static String formatRange(Context context, long begin, long end, boolean allDay,
            int dateFlags, String timeZone) {
        int flags = dateFlags;
        // All day events are stored at UTC midnight. Formatting them in UTC keeps the shown day
        // from moving in zones west of UTC.
        if (allDay) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
            timeZone = "UTC";
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // A new Formatter is made on every call, because formatDateRange appends to the
        // Formatter's builder and a shared one would keep earlier results.
        return DateUtils.formatDateRange(context,
                new Formatter(new StringBuilder(), Locale.getDefault()), begin, end, flags,
                timeZone).toString();
    }

    /**
     * Get an intent that shows the event of an alert in the phone's calendar.
     *
     * @param context The context.
     * @param alertId The alert id.
     *
     * @return The intent, or null if there is no alert with the id.
     */
    public static Intent getViewInPhoneIntent(Context context, String alertId) {
        Intent intent = null;
        if (alertId == null) {
            return null;
        }
        Cursor c = context.getContentResolver().query(
                getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS), new String[] {
                        "event_id", "begin", "end"
                }, "_id = ?", new String[] {
                    alertId
                }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The intent points at the event rather than the alert: event_id is appended
                    // to the events table URI, giving for example events/7. The alert's begin and
                    // end go along as extras.
                    intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                            getCalendarUriByPath(CalendarExtension.CP_EVENTS), c.getLong(0)));
                    intent.putExtra(CalendarExtension.EVENT_BEGIN_TIME, c.getLong(1));
                    intent.putExtra(CalendarExtension.EVENT_END_TIME, c.getLong(2));
                    // NEW_TASK lets callers start the intent from a context that is not an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } finally {
                c.close();
            }
        }
        return intent;
    }
}
