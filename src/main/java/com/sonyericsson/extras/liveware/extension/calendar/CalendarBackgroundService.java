package com.sonyericsson.extras.liveware.extension.calendar;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

/**
 * Background service that does all handling of events and alarms.
 * 
 */
public class CalendarBackgroundService extends IntentService {

    /**
     * The name of the background thread.
     */
    private static final String BACKGROUND_THREAD_NAME = "CalendarExtensionBackgroundThread";

    /**
     * The calendar events changed action string.
     */
    public static final String ACTION_CALENDAR_EVENTS_CHANGED =
            "com.sonyericsson.extras.liveware.extension.calendar.cal_events_changed";

    /**
     * The calendar alerts changed action string.
     */
    public static final String ACTION_CALENDAR_ALERTS_CHANGED =
            "com.sonyericsson.extras.liveware.extension.calendar.cal_alerts_changed";

    /**
     * The action to sync all alerts with our event stream.
     */
    public static final String ACTION_SYNC_ALL_ALERTS =
            "com.sonyericsson.extras.liveware.extension.calendar.sync_all_alerts";

    /**
     * The action used for delete timer. When we receive this action is it time
     * to delete dismissed alerts.
     */
    public static final String ACTION_DELETE_OBSOLETED_EVENTS =
            "com.sonyericsson.extras.liveware.extension.calendar.delete_obsoleted_events";

    /**
     * The action to take when an alert fires, used in
     * setNextAlertFireTimer().
     */
    public static final String ACTION_ALERT_FIRED =
            "com.sonyericsson.extras.liveware.extension.calendar.alert_fired";

    /**
     * The event stream events changed action string, the same as the calendar events one.
     */
    public static final String ACTION_AEF_EVENTS_CHANGED =
            "com.sonyericsson.extras.liveware.extension.calendar.cal_events_changed";

    /**
     * The action to check an error event.
     */
    public static final String ACTION_CHECK_ERROR_EVENT =
            "com.sonyericsson.extras.liveware.extension.calendar.check_error_event";

    /**
     * The action to refresh error alerts and all known alerts.
     */
    public static final String ACTION_TRANSLATE_ALL_EVENTS =
            "com.sonyericsson.extras.liveware.extension.calendar.translate_all_events";

    /**
     * Background service constructor.
     */
    public CalendarBackgroundService() {
        // IntentService runs onHandleIntent on one worker thread with this name, so intents are
        // handled one at a time in arrival order.
        super(BACKGROUND_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; there is nothing to do then.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Dbg.d("onHandleIntent: " + action);
        // With the old database the alert alarm is rescheduled on every intent, before any action
        // is handled.
        if (CalendarAdapter.oldDatabaseImplementation()) {
            setNextAlertFireTimer(this);
        }

        // Map actions to do the same work.
        if (ACTION_CALENDAR_ALERTS_CHANGED.equals(action)) {
            // Alert changes always become a full sync. Event changes and fired alarms do so only
            // with the old database; otherwise event changes get the lighter read-status update
            // below and a fired alarm matches no branch.
            action = ACTION_SYNC_ALL_ALERTS;
        } else if (ACTION_CALENDAR_EVENTS_CHANGED.equals(action)
                && CalendarAdapter.oldDatabaseImplementation()) {
            action = ACTION_SYNC_ALL_ALERTS;
        } else if (ACTION_ALERT_FIRED.equals(action)
                && CalendarAdapter.oldDatabaseImplementation()) {
            action = ACTION_SYNC_ALL_ALERTS;
        }
        try {
            if (ACTION_SYNC_ALL_ALERTS.equals(action)) {
                CalendarUtil.removeObsoleteAlerts(this);
                CalendarUtil.addCalendarAlertsToEventStream(this);
            } else if (ACTION_CALENDAR_EVENTS_CHANGED.equals(action)) {
                CalendarUtil.updateCalendarAlertsWithReadEvents(this);
            } else if (ACTION_DELETE_OBSOLETED_EVENTS.equals(action)) {
                CalendarUtil.removeObsoleteAlerts(this);
            } else if (ACTION_TRANSLATE_ALL_EVENTS.equals(action)) {
                // Error events are refreshed before the known alerts.
                refreshErrorAlerts(this);
                CalendarUtil.refreshKnownAlerts(this);
            } else if (ACTION_CHECK_ERROR_EVENT.equals(action)) {
                checkErrorEvent(this);
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // Update all calendar alerts that we know about. Don't remove
                // alerts or refresh error alerts.
                CalendarUtil.refreshKnownAlerts(this);
            }
            // Runs after every action, unknown ones included, so the delete alarm tracks the
            // latest dismissed-alert end time. It is skipped when an IllegalStateException is
            // caught.
            setAlertDeleteTimer(this);
        } catch (IllegalStateException e) {
            // The cursor might have gone away.
            Dbg.e("Ignoring: ", e);
        }
    }

    /**
     * Set a timer to fire on the next alert fire time.
     * 
     * @param context
     */
    private void setNextAlertFireTimer(Context context) {
        // Zero or less means no pending alert, and any earlier alarm is left as it is.
        long nextTime = CalendarAdapter.getNextAlertFireTime(context);
        if (nextTime > 0) {
            Dbg.d("Setting alert fire alarm: " + nextTime);
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            // PendingIntents with the same action, package and request code 0 match, so this
            // cancels the alarm set on an earlier run.
            mgr.cancel(createAlertFireTimerIntent());
            // RTC_WAKEUP wakes the device so the alert is handled on time.
            mgr.set(AlarmManager.RTC_WAKEUP, nextTime, createAlertFireTimerIntent());

        }
    }

    /**
     * @return PendingIntent that wraps a fire timer intent.
     */
    private PendingIntent createAlertFireTimerIntent() {
        Intent timerIntent = new Intent(ACTION_ALERT_FIRED);
        timerIntent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, timerIntent, 0);
        return sender;
    }

    /**
     * Set a timer to delete obsolete alerts on the next alert end time.
     * 
     * @param context
     */
    private void setAlertDeleteTimer(Context context) {
        // Zero or less means no dismissed alert is waiting; the earlier delete alarm is kept.
        long nextEnd = CalendarAdapter.getNextDismissedAlertEndTime(context);
        if (nextEnd > 0) {
            // Make sure the alarm is triggered a little later
            nextEnd += DateUtils.MINUTE_IN_MILLIS;
            Dbg.d("Setting delete timer: " + nextEnd);
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            mgr.cancel(createAlertDeleteTimerIntent());
            // Plain RTC does not wake the device; deletion waits until the device is next awake.
            mgr.set(AlarmManager.RTC, nextEnd, createAlertDeleteTimerIntent());

        }
    }

    /**
     * @return PendingIntent that wraps a delete timer intent.
     */
    private PendingIntent createAlertDeleteTimerIntent() {
        Intent timerIntent = new Intent(ACTION_DELETE_OBSOLETED_EVENTS);
        timerIntent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, timerIntent, 0);
        return sender;
    }

    /**
     * add ErrorEvent. Used for inform user about configuration error.
     * 
     * @param message Message to be shown.
     * @param friendKey Friend key foe the event.
     */
    private void addErrorEvent(String message, String friendKey) {
        // Error events go under their own source, apart from the alert source.
        long sourceId = NotificationUtil.getSourceId(this, CalendarExtension.SOURCE_KEY_ERRORS);
        ContentValues event = new ContentValues();
        event.put("message", message);
        event.put("personal", 0);
        event.put("publishedTime", System.currentTimeMillis());
        event.put("sourceId", sourceId);
        event.put("friend_key", friendKey);
        event.put("readStatus", true);

        try {
            NotificationUtil.addEvent(this, event);
        } catch (IllegalArgumentException e) {
            Log.d("CalendarBackgroundService:removeErrorEvent", "could not add event " + friendKey,
                    e);
        }
    }

    /**
     * Remove an error event.
     * 
     * @param friendKey Friend key for the event to be removed.
     */
    private void removeErrorEvent(String friendKey) {
        try {
            String where = NotificationUtil.getEventsWhere(this);
            if (!where.equals("0") && !where.equals("")) {
                // Every event with this friend key is deleted.
                NotificationUtil.deleteEvents(this, "friend_key = ?",
                        new String[] {
                            friendKey
                        });
            }
        } catch (IllegalArgumentException e) {
            Log.d("CalendarBackgroundService:removeErrorEvent", "could not remove event "
                    + friendKey, e);
        }
    }

    /**
     * Refresh error alerts. Removes all error events and then checks is there
     * still an error event that should be shown.
     * 
     * @param context context
     */
    private void refreshErrorAlerts(Context context) {
        // Both error events are removed first, so the check below sees none and adds whichever
        // still applies.
        removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS);
        removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_CALENDARS);
        checkErrorEvent(context);
    }

    /**
     * Check if there any error event/s to be shown. If the event is already
     * added to stream it will be not added again.
     * 
     * @param context context
     */
    private void checkErrorEvent(Context context) {
        // At most one error event is shown at a time. "No calendars at all" takes precedence over
        // "no enabled calendars".
        if (!CalendarAdapter.hasPhoneCalendars(context)) {
            // An existing event with this key is not added again, and in that case the other key
            // is not removed.
            if (!EventStreamAdapter.hasEventWithFriendKey(context,
                    CalendarExtension.FRIEND_KEY_NO_CALENDARS)) {
                addErrorEvent(getString(R.string.event_no_calendars_in_phone),
                        CalendarExtension.FRIEND_KEY_NO_CALENDARS);
                // No point with an "enable calendars" alert, handle it in the
                // next round.
                removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS);
            }
        } else if (!CalendarAdapter.hasEnabledCalendars(context)) {
            if (!EventStreamAdapter.hasEventWithFriendKey(context,
                    CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS)) {
                addErrorEvent(getString(R.string.event_no_calendars_in_extension),
                        CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS);
                removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_CALENDARS);
            }
        } else {
            // Calendars are enabled, remove existing error events
            removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS);
            removeErrorEvent(CalendarExtension.FRIEND_KEY_NO_CALENDARS);
        }

    }
}
