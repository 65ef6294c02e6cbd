package com.sonyericsson.extras.liveware.extension.calendar;

/**
 * Calendar extension main class
 */
public class CalendarExtension {

    /** Log tag */
    public static final String TAG = "CalendarExtension";

    /** The main extension key */
    public static final String EXTENSION_KEY =
            "com.sonyericsson.extras.liveware.extension.calendar.key";

    /** The alert source id */
    public static final String SOURCE_KEY_ALERTS = "source_key_alerts";

    /** The error source id */
    public static final String SOURCE_KEY_ERRORS = "source_key_errors";

    /** The friend key for no enabled calendars error. */
    public static final String FRIEND_KEY_NO_ENABLED_CALENDARS = "no_enabled_calendars";

    /** The friend key for no calendars error. */
    public static final String FRIEND_KEY_NO_CALENDARS = "no_calendars";

    /**
     * Start-time formula used in the Calendars database.
     */
    public static final String EVENT_BEGIN_TIME = "beginTime";

    /**
     * End-time formula used in the Calendars database.
     */
    public static final String EVENT_END_TIME = "endTime";

    /** Preference key for determine if calendar is visible or not */
    public static final String PREF_CALENDAR_VISIBLE = "calendar_visible";

    /**
     * The authority to be used for accessing the Calendar database.
     */
    public static final String CP_AUTHORITY = "com.android.calendar";

    /**
     * Old authority.
     */
    public static final String CP_AUTHORITY_OLD = "calendar";

    /**
     * Extra content provider string for calendar events
     */
    public static final String CP_EVENTS = "events";

    /**
     * Extra content provider string for calendar alerts
     */
    public static final String CP_CALENDAR_ALERTS = "calendar_alerts";

    /**
     * Extra content provider string for calendars
     */
    public static final String CP_CALENDARS = "calendars";

    /**
     * Extra content provider string for attendees
     */
    public static final String CP_ATTENDEES = "attendees";

    /**
     * Private constructor to force static access
     */
    private CalendarExtension() {

    }
}
