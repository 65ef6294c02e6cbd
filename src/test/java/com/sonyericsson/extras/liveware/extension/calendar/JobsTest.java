/*
 * Exercises each job of the calendar extension from end to end, driving it the way the host and
 * the user would. The tests use broadcasts sent through HostExample, rows written to the calendar
 * tables, changed preferences and activities built by Robolectric. Afterwards they check the
 * host's event table, calendar alert states, scheduled alarms, widget image broadcasts or started
 * activities. The setup in ExtensionTestCase runs before every test, and most tests call register
 * first so the extension's sources exist before calendar data arrives.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One test a job, from the host's broadcasts and the user's activities.
 */
public class JobsTest extends ExtensionTestCase {

    /**
     * Checks only where the receiver routes each action, without running the service. Alarm,
     * obsolete-event and time zone actions go to CalendarBackgroundService, while locale change
     * and registration go to CalendarService. The started intent must keep the broadcast's action.
     */
    @Test
    public void receiverRoutesAlarmsAndTimeZoneToBackgroundServiceAndTheRestToService() {
        String background = CalendarBackgroundService.class.getName();
        String service = CalendarService.class.getName();
        String[][] routes = new String[][] {
                {CalendarBackgroundService.ACTION_ALERT_FIRED, background},
                {CalendarBackgroundService.ACTION_DELETE_OBSOLETED_EVENTS, background},
                {Intent.ACTION_TIMEZONE_CHANGED, background},
                {Intent.ACTION_LOCALE_CHANGED, service},
                {ExtensionService.ACTION_REGISTER_REQUEST, service}
        };
        for (String[] route : routes) {
            mApp.sendBroadcast(new Intent(route[0]).setPackage(mApp.getPackageName()));
            // Idling delivers the broadcast, after which exactly one started service is expected
            // for this action.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(mApp).getNextStartedService();
            // The action string is the assertion message, so a failure names the route that went
            // wrong.
            assertEquals(route[0], route[1], started.getComponent().getClassName());
            assertEquals(route[0], started.getAction());
        }
    }

    /**
     * An alert written before register is synced by it. An alert added afterwards must appear
     * without a second register, which shows that the extension reacts to changes in the alerts
     * table.
     */
    @Test
    public void registrationWritesExtensionAndSourcesThenSyncsAndObservesAlerts() {
        long calendar = addCalendar("Work");
        long before = addAlert(calendar, FIRED, System.currentTimeMillis() + HOUR,
                System.currentTimeMillis() + 2 * HOUR);
        register();

        Cursor extension = mApp.getContentResolver().query(Notification.Extension.URI, null,
                null, null, null);
        assertTrue(extension.moveToFirst());
        assertEquals(CalendarExtension.EXTENSION_KEY,
                extension.getString(extension.getColumnIndex("extension_key")));
        assertEquals(1, extension.getInt(extension.getColumnIndex("widgetApiVersion")));
        extension.close();
        // getSourceId gives -1 when a source is missing, so both the alerts and the errors sources
        // must be registered.
        assertNotEquals(-1, NotificationUtil.getSourceId(mApp, CalendarExtension.SOURCE_KEY_ALERTS));
        assertNotEquals(-1, NotificationUtil.getSourceId(mApp, CalendarExtension.SOURCE_KEY_ERRORS));
        assertNotNull(event(before));

        long after = addAlert(calendar, FIRED, System.currentTimeMillis() + HOUR,
                System.currentTimeMillis() + 2 * HOUR);
        assertNotNull(event(after));
    }

    /**
     * One fired alert carries attendees, location and description, and three more alerts test
     * which rows become events. A dismissed alert that is still running does; a scheduled alert
     * and a dismissed alert that has already ended do not.
     */
    @Test
    public void syncTurnsFiredAndOpenDismissedAlertsIntoEvents() {
        register();
        long calendar = addCalendar("Work");
        ContentValues organizer = new ContentValues();
        organizer.put("event_id", 7);
        organizer.put("attendeeName", "Olga");
        organizer.put("attendeeRelationship", 2);
        insert("attendees", organizer);
        ContentValues guest = new ContentValues();
        guest.put("event_id", 7);
        guest.put("attendeeEmail", "bob@example.com");
        guest.put("attendeeRelationship", 1);
        insert("attendees", guest);

        // Thirty minutes and thirty seconds ahead, so the message still reads "In 30 minutes"
        // after the milliseconds the test itself takes.
        long begin = System.currentTimeMillis() + 30 * MINUTE + 30000;
        ContentValues values = alert(calendar, FIRED, begin, begin + HOUR);
        values.put("eventLocation", "Room 1");
        values.put("description", "Plan");
        long fired = insert("calendar_alerts", values);
        long now = System.currentTimeMillis();
        long dismissed = addAlert(calendar, DISMISSED, now - HOUR, now + HOUR);
        addAlert(calendar, SCHEDULED, now + DAY, now + DAY + HOUR);
        addAlert(calendar, DISMISSED, now - 2 * HOUR, now - HOUR);

        // Two events are expected: the fired alert and the dismissed alert that has not ended.
        assertEquals(2, events().size());
        ContentValues event = event(fired);
        assertEquals("Meeting", event.getAsString("display_name"));
        // The event title goes to display_name, while the title column holds the fixed text
        // "Calendar".
        assertEquals("Calendar", event.getAsString("title"));
        // publishedTime is the event's begin time, not the moment of the sync.
        assertEquals(begin, (long) event.getAsLong("publishedTime"));
        assertEquals(0, (int) event.getAsInteger("readStatus"));
        assertEquals(NotificationUtil.getSourceId(mApp, CalendarExtension.SOURCE_KEY_ALERTS),
                (long) event.getAsLong("sourceId"));
        // The message joins the date range, the time until the start, the location, a blank line
        // and the description, followed by the organizer and participant lists. The guest has no
        // name, so the e-mail address is shown instead.
        assertEquals(CalendarAdapter.getMeetingDateTimeString(mApp, begin, begin + HOUR, false,
                null) + "\nIn 30 minutes\nRoom 1\n\nPlan\n\nOrganizer:\nOlga\n\nParticipants:\n"
                + "bob@example.com", event.getAsString("message"));
        // A dismissed alert is published as already read.
        assertEquals(1, (int) event(dismissed).getAsInteger("readStatus"));
    }

    /**
     * Marking the host event as read must write the alert's state back to dismissed in the
     * calendar.
     */
    @Test
    public void eventReadOnAccessoryDismissesItsAlert() {
        register();
        long alert = addAlert(addCalendar("Work"), FIRED, System.currentTimeMillis() + HOUR,
                System.currentTimeMillis() + 2 * HOUR);

        ContentValues read = new ContentValues();
        read.put(Notification.Event.READ_STATUS, 1);
        mApp.getContentResolver().update(Notification.Event.URI, read,
                Notification.Event.FRIEND_KEY + " = ?", new String[] {
                    Long.toString(alert)
                });
        // Advances the looper clock by a second so that delayed work queued by the change runs,
        // then runs any services it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HostExample.runServices();

        Cursor cursor = mApp.getContentResolver().query(calendarUri("calendar_alerts"),
                new String[] {
                    "state"
                }, "_id = " + alert, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(DISMISSED, cursor.getInt(0));
        cursor.close();
    }

    /**
     * The delete alarm is set one minute after the dismissed alert's end. Letting the end pass and
     * firing the alarm must remove the event.
     */
    @Test
    public void deleteAlarmAfterDismissedAlertEndsRemovesItsEvent() throws Exception {
        register();
        // An end 300 ms ahead keeps the alert open at sync time, yet it passes during the 400 ms
        // sleep below.
        long end = System.currentTimeMillis() + 300;
        long alert = addAlert(addCalendar("Work"), DISMISSED, end - HOUR, end);
        assertNotNull(event(alert));

        ShadowAlarmManager alarms = shadowOf(
                (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC is wall clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(end + MINUTE, alarm.getTriggerAtMs());

        Thread.sleep(400);
        // Sends the alarm's PendingIntent directly instead of waiting out the extra minute.
        alarm.operation.send();
        HostExample.runServices();
        assertNull(event(alert));
    }

    /**
     * After the switch to German the message must differ from the English one, and it must start
     * with a fresh formatting of the date range under the new default locale.
     */
    @Test
    public void localeChangeRebuildsEventTextsInTheNewLanguage() {
        register();
        long begin = System.currentTimeMillis() + DAY;
        long alert = addAlert(addCalendar("Work"), FIRED, begin, begin + HOUR);
        String english = event(alert).getAsString("message");

        Locale.setDefault(Locale.GERMANY);
        // The broadcast, not the locale change itself, makes the extension rebuild its texts, and
        // broadcast runs the resulting services before the next read.
        HostExample.broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));

        String german = event(alert).getAsString("message");
        assertNotEquals(english, german);
        assertTrue(german.startsWith(CalendarAdapter.getMeetingDateTimeString(mApp, begin,
                begin + HOUR, false, null)));
    }

    @Test
    public void timeZoneChangeRebuildsEventTexts() {
        register();
        long begin = System.currentTimeMillis() + DAY;
        long alert = addAlert(addCalendar("Work"), FIRED, begin, begin + HOUR);
        String before = event(alert).getAsString("message");
        // The original zone is restored in finally so later tests keep the JVM default.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Picks a zone with a different offset, Tokyo for a UTC host and UTC otherwise, so the
            // formatted times must change.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "Asia/Tokyo"
                    : "UTC"));
            HostExample.broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertNotEquals(before, event(alert).getAsString("message"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * With no calendar the only event is the no-calendars error. Adding a calendar clears the
     * errors and hiding it brings the no-enabled-calendars error. Deleting every calendar then
     * leaves exactly the first error again.
     */
    @Test
    public void errorEventsFollowTheCalendarsWithNoCalendarsFirst() {
        register();
        assertEquals(mApp.getString(R.string.event_no_calendars_in_phone),
                events().get(CalendarExtension.FRIEND_KEY_NO_CALENDARS).getAsString("message"));

        long calendar = addCalendar("Work");
        // No alerts exist yet, so a visible calendar leaves the event table empty.
        assertTrue(events().isEmpty());

        setVisible(calendar, false);
        assertEquals(mApp.getString(R.string.event_no_calendars_in_extension),
                events().get(CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS)
                        .getAsString("message"));

        mApp.getContentResolver().delete(calendarUri("calendars"), null, null);
        HostExample.runServices();
        // Exactly one event remains, so the no-enabled error was removed rather than kept next to
        // the new one.
        assertEquals(1, events().size());
        assertNotNull(events().get(CalendarExtension.FRIEND_KEY_NO_CALENDARS));
    }

    /**
     * Sends the view request the host would send for an event row, naming the row's _id and
     * action_1.
     */
    private void viewEvent(ContentValues event) {
        HostExample.broadcast(new Intent(ExtensionService.ACTION_VIEW_EVENT)
                .putExtra(ExtensionService.EXTRA_EVENT_ID, event.getAsInteger("_id"))
                .putExtra(ExtensionService.EXTRA_ACTION, "action_1"));
    }

    /**
     * action_1 on the error event opens the preferences, and on an alert event it opens that
     * alert's calendar event. On an event whose friend key matches no alert it starts nothing and
     * deletes the event.
     */
    @Test
    public void viewInPhoneOpensTheEventOrThePreferencesOrCleansUp() {
        register();
        viewEvent(events().get(CalendarExtension.FRIEND_KEY_NO_CALENDARS));
        assertEquals(CalendarPreferenceActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        long begin = System.currentTimeMillis() + HOUR;
        long alert = addAlert(addCalendar("Work"), FIRED, begin, begin + HOUR);
        viewEvent(event(alert));
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI ends in events/7 because every test alert belongs to event 7.
        assertEquals(calendarUri("events/7"), view.getData());
        assertEquals(begin, view.getLongExtra(CalendarExtension.EVENT_BEGIN_TIME, 0));
        assertEquals(begin + HOUR, view.getLongExtra(CalendarExtension.EVENT_END_TIME, 0));

        // A copy of a real event under friend key 99, which matches no alert in this test, so the
        // alert lookup finds no row.
        ContentValues stale = event(alert);
        stale.remove("_id");
        stale.put(Notification.Event.FRIEND_KEY, "99");
        mApp.getContentResolver().insert(Notification.Event.URI, stale);
        viewEvent(events().get("99"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertNull(events().get("99"));
    }

    /**
     * The widget with no events must come at the supported size. A new alert must then send
     * another image, and with the only calendar hidden, a touch must open the preferences.
     */
    @Test
    public void widgetShowsTheEventRedrawsAndOpensPreferencesWhenNoCalendarIsVisible() {
        register();
        HostExample.startWidget();
        byte[] noEvents = HostExample.lastWidgetImage();
        Bitmap image = BitmapFactory.decodeByteArray(noEvents, 0, noEvents.length);
        assertEquals(NotificationWidgetExtension.getSupportedWidgetWidth(mApp), image.getWidth());
        assertEquals(NotificationWidgetExtension.getSupportedWidgetHeight(mApp),
                image.getHeight());

        // Counts the broadcasts sent so far, so any later broadcast counts as the redraw.
        int images = shadowOf(mApp).getBroadcastIntents().size();
        long calendar = addCalendar("Work");
        addAlert(calendar, FIRED, System.currentTimeMillis() + 2 * HOUR,
                System.currentTimeMillis() + 3 * HOUR);
        assertTrue(shadowOf(mApp).getBroadcastIntents().size() > images);

        setVisible(calendar, false);
        // A touch at (10, 10) from the host package, sent after the calendar has been hidden.
        HostExample.broadcast(new Intent(ExtensionService.ACTION_WIDGET_TOUCH)
                .putExtra(ExtensionService.EXTRA_HOST_PACKAGE, HostExample.HOST_PACKAGE)
                .putExtra(ExtensionService.EXTRA_X, 10).putExtra(ExtensionService.EXTRA_Y, 10));
        assertEquals(CalendarPreferenceActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With no calendars, opening the preferences shows a toast. With one calendar, the screen
     * lists a single checked box titled with its name, and unchecking it removes the alert's
     * event. The license menu item opens a dialog holding the license text.
     */
    @Test
    public void preferencesListCalendarsSyncOnChangeAndShowTheLicense() {
        register();
        Robolectric.buildActivity(CalendarPreferenceActivity.class).setup();
        assertEquals(mApp.getString(R.string.preferences_no_calendars),
                ShadowToast.getTextOfLatestToast());

        long calendar = addCalendar("Work");
        long alert = addAlert(calendar, FIRED, System.currentTimeMillis() + HOUR,
                System.currentTimeMillis() + 2 * HOUR);
        CalendarPreferenceActivity activity = Robolectric
                .buildActivity(CalendarPreferenceActivity.class).setup().get();
        PreferenceCategory category = (PreferenceCategory) activity.getPreferenceScreen()
                .getPreference(0);
        assertEquals(1, category.getPreferenceCount());
        CheckBoxPreference checkBox = (CheckBoxPreference) category.getPreference(0);
        assertEquals("Work", checkBox.getTitle());
        assertTrue(checkBox.isChecked());

        // setChecked stores the preference, and runServices then lets the extension resync with
        // the calendar hidden.
        checkBox.setChecked(false);
        HostExample.runServices();
        assertNull(event(alert));

        shadowOf(activity).clickMenuItem(R.id.oss_license_menu);
        TextView license = (TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.license_text);
        assertTrue(license.getText().toString().contains("Apache License"));
    }

    @Test
    public void monkeyTestButtonOpensPreferences() {
        // The first child of the layout's first child is clicked, so the button must stay in that
        // position in the layout.
        MonkeyTestActivity activity = Robolectric.buildActivity(MonkeyTestActivity.class)
                .setup().get();
        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(CalendarPreferenceActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
