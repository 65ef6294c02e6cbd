/*
 * A base for tests that drive the whole extension. Before each test it registers the providers
 * through HostExample.install. Helpers then write calendars, alerts and visibility preferences and
 * read back the host's event table, keyed by friend key. Every write is followed by
 * HostExample.runServices, so the extension has finished reacting before the helper returns. Times
 * are epoch milliseconds, and the state numbers match the alert states 0 scheduled, 1 fired and 2
 * dismissed.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.StandInProvider;

/**
 * The stand-ins in place, and the calendar data that the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExtensionTestCase {

    static final long MINUTE = 60 * 1000L;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;

    static final int SCHEDULED = 0;
    static final int FIRED = 1;
    static final int DISMISSED = 2;

    Application mApp;

    @Before
    public void installStandIns() {
        // Runs before every test, so each test starts with fresh provider registrations and no
        // running services.
        mApp = HostExample.install();
    }

    void register() {
        HostExample.broadcast(new Intent(ExtensionService.ACTION_REGISTER_REQUEST));
    }

    static Uri calendarUri(String table) {
        return Uri.parse("content://" + StandInProvider.CALENDAR_AUTHORITY + "/" + table);
    }

    /** Writes a row into the calendar stand-in, as the calendar does, and returns its id. */
    long insert(String table, ContentValues values) {
        // The id is taken from the last path segment of the URI that insert returns.
        long id = ContentUris.parseId(mApp.getContentResolver().insert(calendarUri(table), values));
        // Runs any services the insert set off before the caller checks results.
        HostExample.runServices();
        return id;
    }

    long addCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", name);
        return insert("calendars", values);
    }

    /** An alert row of event 7 titled Meeting, to complete and insert. */
    static ContentValues alert(long calendarId, int state, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        // Every alert belongs to event 7, so attendees inserted for event 7 appear on each alert.
        values.put("event_id", 7);
        values.put("state", state);
        values.put("begin", begin);
        values.put("end", end);
        // The alarm time is ten minutes before the begin time.
        values.put("alarmTime", begin - 10 * MINUTE);
        values.put("title", "Meeting");
        return values;
    }

    long addAlert(long calendarId, int state, long begin, long end) {
        return insert("calendar_alerts", alert(calendarId, state, begin, end));
    }

    void setVisible(long calendarId, boolean visible) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(CalendarUtil.getPreferenceKey(calendarId), visible).commit();
        HostExample.runServices();
    }

    /** The host's events, by friend key. */
    Map<String, ContentValues> events() {
        Map<String, ContentValues> events = new HashMap<String, ContentValues>();
        Cursor cursor = mApp.getContentResolver().query(Notification.Event.URI, null, null, null,
                null);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            // A later row with the same friend key overwrites an earlier one in the map.
            events.put(row.getAsString(Notification.Event.FRIEND_KEY), row);
        }
        cursor.close();
        return events;
    }

    ContentValues event(long alertId) {
        // Alert events use the alert id as their friend key, so this returns null once the alert's
        // event is gone.
        return events().get(Long.toString(alertId));
    }
}
