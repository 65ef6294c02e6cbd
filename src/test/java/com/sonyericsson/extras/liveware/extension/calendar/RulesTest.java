/*
 * Checks the calendar extension's rules under Robolectric: the countdown line of an alert's event
 * message, how a sync-all request keeps the host's event stream in step with calendar alerts,
 * which event and which no-events text the widget shows, and how the widget redraws and answers
 * touches. Helpers build a one-row alert, count host events by friend key, start a sync-all run,
 * send touches and count show-events broadcasts. Every test calls register() first and takes times
 * relative to System.currentTimeMillis(). CursorKeepingProvider records each cursor the host
 * provider hands out, so the sync test can check that all of them end up closed.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInProvider;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends ExtensionTestCase {

    /**
     * Builds an alert from a single row holding the columns the alert reads. The end is one hour
     * after begin, allDay is stored as 1 or 0, and timezone, location and description are null.
     */
    private static CalendarAlert calendarAlert(int state, long begin, boolean allDay) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id", "event_id", "state", "title", "begin", "end", "allDay", "eventTimezone",
                "eventLocation", "description"
        });
        cursor.addRow(new Object[] {
                1, 7, state, "Meeting", begin, begin + HOUR, allDay ? 1 : 0, null, null, null
        });
        // A new MatrixCursor sits before its first row, so the constructor would have no row to
        // read without this move.
        cursor.moveToFirst();
        return new CalendarAlert(cursor);
    }

    @Test
    public void countdownTextsCoverOverdueNowAndAhead() {
        register();
        // The cases pin down truncation to whole units, with weeks from seven days up. For
        // example, 90 minutes gives 1 hour, 3.5 days gives 3 days and 10 days gives 1 week. The
        // extra 30 seconds keep each case clear of a unit boundary while the clock moves during
        // the test.
        Object[][] cases = new Object[][] {
                {-30 * MINUTE - 30000, "30 minutes overdue"},
                {-90 * MINUTE, "1 hour overdue"},
                {-5 * HOUR - 30 * MINUTE, "5 hours overdue"},
                {-36 * HOUR, "1 day overdue"},
                {-3 * DAY - 12 * HOUR, "3 days overdue"},
                {-10 * DAY, "1 week overdue"},
                {-20 * DAY, "2 weeks overdue"},
                {30000L, "Now"},
                {90000L, "In 1 minute"},
                {45 * MINUTE + 30000, "In 45 minutes"},
                {90 * MINUTE, "In 1 hour"},
                {5 * HOUR + 30 * MINUTE, "In 5 hours"},
                {36 * HOUR, "In 1 day"},
                {3 * DAY + 12 * HOUR, "In 3 days"},
                {10 * DAY, "In 1 week"},
                {20 * DAY, "In 2 weeks"}
        };
        for (Object[] c : cases) {
            ContentValues values = CalendarUtil.getEventValues(mApp,
                    calendarAlert(FIRED, System.currentTimeMillis() + (Long) c[0], false));
            // The countdown is the second line of the message.
            assertEquals(c[1], values.getAsString("message").split("\n")[1]);
        }
        ContentValues allDay = CalendarUtil.getEventValues(mApp,
                calendarAlert(FIRED, System.currentTimeMillis() + HOUR, true));
        // An all-day alert's message has one line only, with no countdown.
        assertEquals(1, allDay.getAsString("message").split("\n").length);
    }

    /**
     * Counts the host events whose friend key is the given alert id.
     */
    private int eventsOf(long alert) {
        Cursor cursor = mApp.getContentResolver().query(Notification.Event.URI, null,
                Notification.Event.FRIEND_KEY + " = ?", new String[] {
                    Long.toString(alert)
                }, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The host's provider, keeping the cursors that it hands out. */
    public static class CursorKeepingProvider extends StandInProvider {
        /**
         * Static, so it outlives a single test; the sync test clears it before use.
         */
        static final List<Cursor> sCursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            sCursors.add(cursor);
            return cursor;
        }
    }

    private void syncAll() {
        // Queues the request; the following runServices call carries it out.
        mApp.startService(new Intent(CalendarBackgroundService.ACTION_SYNC_ALL_ALERTS)
                .setClass(mApp, CalendarBackgroundService.class));
        HostExample.runServices();
    }

    @Test
    public void syncAddsAnAlertOnceAndRemovesGoneAndHiddenOnes() {
        // Puts the keeping provider under the host's authority, so every cursor the extension
        // queries there is recorded.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, Notification.AUTHORITY);
        CursorKeepingProvider.sCursors.clear();
        register();
        long work = addCalendar("Work");
        long home = addCalendar("Home");
        long now = System.currentTimeMillis();
        long kept = addAlert(work, FIRED, now + HOUR, now + 2 * HOUR);
        long gone = addAlert(work, FIRED, now + HOUR, now + 2 * HOUR);
        long hidden = addAlert(home, FIRED, now + HOUR, now + 2 * HOUR);
        // Adding the three alerts already gave three events, before any sync-all request.
        assertEquals(3, events().size());

        syncAll();
        // The sync leaves one event for the kept alert instead of adding a duplicate.
        assertEquals(1, eventsOf(kept));
        for (Cursor cursor : CursorKeepingProvider.sCursors) {
            assertTrue(cursor.isClosed());
        }

        ContentValues moved = new ContentValues();
        moved.put("begin", now + 3 * HOUR);
        mApp.getContentResolver().update(calendarUri("calendar_alerts"), moved, "_id = " + kept,
                null);
        HostExample.runServices();
        // Moving the alert's begin adds a second event for it, not a replacement.
        assertEquals(2, eventsOf(kept));

        mApp.getContentResolver().delete(calendarUri("calendar_alerts"), "_id = " + gone, null);
        HostExample.runServices();
        assertNull(event(gone));

        // Hiding the Home calendar makes the next sync drop its alert's event while Work's stays.
        setVisible(home, false);
        syncAll();
        assertNull(event(hidden));
        assertNotNull(event(kept));
    }

    @Test
    public void widgetShowsTheNextElseTheLatestEventOrTheFittingNoEventsText() {
        register();
        // Creates the widget directly, without a widget-start request.
        CalendarWidgetExtension widget = (CalendarWidgetExtension) HostExample
                .running(CalendarService.class).createWidgetExtension(HostExample.HOST_PACKAGE);
        // The text changes with the calendars. No calendar gives the no-calendars text, a visible
        // one gives no-events, and a hidden one gives no-calendars-in-extension. A visible
        // calendar without alerts gives a null event.
        assertEquals(mApp.getString(R.string.widget_no_calendars_in_phone),
                widget.getNoEventsText());
        long calendar = addCalendar("Work");
        assertEquals(mApp.getString(R.string.widget_no_events), widget.getNoEventsText());
        setVisible(calendar, false);
        assertEquals(mApp.getString(R.string.widget_no_calendars_in_extension),
                widget.getNoEventsText());
        setVisible(calendar, true);
        assertNull(widget.getEvent());

        long now = System.currentTimeMillis();
        // Adds a past dismissed alert, then two future fired ones out of time order. The widget
        // must pick the earliest future one, at now + HOUR, and count 2.
        addAlert(calendar, DISMISSED, now - 2 * HOUR, now + HOUR);
        addAlert(calendar, FIRED, now + 2 * HOUR, now + 3 * HOUR);
        addAlert(calendar, FIRED, now + HOUR, now + 2 * HOUR);
        CalendarWidgetEvent next = widget.getEvent();
        assertEquals(now + HOUR, next.getTime());
        assertEquals("Meeting", next.getName());
        assertEquals(CalendarAdapter.getMeetingTimeString(mApp, now + HOUR, now + 2 * HOUR,
                false), next.getTitle());
        assertEquals(2, next.getCount());

        // Deleting the rows with state 1 leaves only the alert that began two hours ago, which the
        // widget then shows.
        mApp.getContentResolver().delete(calendarUri("calendar_alerts"), "state = 1", null);
        HostExample.runServices();
        assertEquals(now - 2 * HOUR, widget.getEvent().getTime());
    }

    @Test
    public void widgetRedrawsEachMinuteNearAnEventAndTouchShowsTheEvents() {
        register();
        long now = System.currentTimeMillis();
        addAlert(addCalendar("Work"), FIRED, now + 30 * MINUTE, now + HOUR);
        HostExample.startWidget();
        byte[] first = HostExample.lastWidgetImage();

        // Runs the main looper just past one minute; a new image array must have been sent for the
        // event 30 minutes ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertTrue(first != HostExample.lastWidgetImage());

        // A touch outside the widget sends no show-events request, and one at (10, 10) sends
        // exactly one.
        touch(-1, -1);
        assertEquals(0, showEventsRequests());
        touch(10, 10);
        assertEquals(1, showEventsRequests());
    }

    private int showEventsRequests() {
        int count = 0;
        // Counts only show-events broadcasts aimed at the host package.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (NotificationWidgetExtension.ACTION_SHOW_EVENTS.equals(intent.getAction())
                    && HostExample.HOST_PACKAGE.equals(intent.getPackage())) {
                count++;
            }
        }
        return count;
    }

    private void touch(int x, int y) {
        // No touch type is put, so ExtensionService reads the default 0.
        HostExample.broadcast(new Intent(ExtensionService.ACTION_WIDGET_TOUCH)
                .putExtra(ExtensionService.EXTRA_HOST_PACKAGE, HostExample.HOST_PACKAGE)
                .putExtra(ExtensionService.EXTRA_X, x).putExtra(ExtensionService.EXTRA_Y, y));
    }
}
