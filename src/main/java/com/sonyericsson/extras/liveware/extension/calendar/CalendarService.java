/*
 * Runs the calendar extension service and turns changes in the calendar provider, in the host's
 * event read status and in calendar-visibility preferences into work requests for
 * CalendarBackgroundService. It registers four content observers and a preference listener, but
 * only once a notification source exists for the alerts key. checkStartObservers is called from
 * onCreate and again after a successful registration, so each listener is kept in a field and
 * created only while that field is null. onDestroy unregisters whatever was created. onViewEvent
 * maps the host's "view" action either to the settings screen or to the phone's calendar view for
 * the alert.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.notification.DelayedContentObserver;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

/**
 * The Calendar Extension Service. Provides Calendar Reminders to Extension host
 * application.
 */
public class CalendarService extends ExtensionService {

    /**
     * Create Calendar Extension service.
     */
    public CalendarService() {
        // The extension key passed to the base service identifies this extension to the host.
        super(CalendarExtension.EXTENSION_KEY);
    }

    /** The CalendarAlerts content observer. */
    private CalendarAlertsContentObserver mCalendarAlertsContentObserver = null;
    /** The CalendarEvents content observer. */
    private CalendarEventsContentObserver mCalendarEventsContentObserver = null;
    /** The Event content observer. */
    private EventContentObserver mEventContentObserver = null;
    /** The Calendar content observer. */
    private CalendarContentObserver mCalendarContentObserver = null;

    /** The Preference change listener. */
    private PreferenceListener mPreferenceListener = null;

    /** The Handler */
    private Handler mHandler = null;

    @Override
    public void onCreate() {
        Dbg.d("onCreate()");
        super.onCreate();
        // The handler must exist before checkStartObservers, because every observer is built with
        // it. It binds to the thread running onCreate, so observer callbacks are posted back to
        // that thread.
        mHandler = new Handler();
        // If the alerts source is not registered yet, this call does nothing, and onRegisterResult
        // calls it again later.
        checkStartObservers();
    }

    @Override
    public void onDestroy() {
        Dbg.d("onDestroy()");
        // Each listener is non-null only if checkStartObservers got past its source check, so each
        // one is unregistered only when it exists. Its field is then cleared so nothing holds the
        // dead observer.
        if (mCalendarAlertsContentObserver != null) {
            getContentResolver().unregisterContentObserver(mCalendarAlertsContentObserver);
            mCalendarAlertsContentObserver = null;
        }
        if (mCalendarEventsContentObserver != null) {
            getContentResolver().unregisterContentObserver(mCalendarEventsContentObserver);
            mCalendarEventsContentObserver = null;
        }
        if (mEventContentObserver != null) {
            getContentResolver().unregisterContentObserver(mEventContentObserver);
            mEventContentObserver = null;
        }
        if (mCalendarContentObserver != null) {
            getContentResolver().unregisterContentObserver(mCalendarContentObserver);
            mCalendarContentObserver = null;
        }
        if (mPreferenceListener != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            sp.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
            mPreferenceListener = null;
        }

        // The base class is destroyed last, after every listener this class added has been
        // removed.
        super.onDestroy();
    }

    @Override
    public void onRegisterResult(boolean result) {
        // A failed registration starts nothing, and the service stays without observers until a
        // later successful result.
        if (result) {
            checkStartObservers();
        }
    }

    /**
     * Check if observers should be registered or started.
     */
    private void checkStartObservers() {
        // A value of -1 means there is no source for the alerts key yet. Everything below depends
        // on a real id, and the read-status observer's URI is built from it.
        long sourceId = NotificationUtil.getSourceId(this, CalendarExtension.SOURCE_KEY_ALERTS);
        if (sourceId != -1) {
            // The null checks make repeated calls harmless. The full alert sync is started only
            // when this observer is first created, not on every call.
            if (mCalendarAlertsContentObserver == null) {
                mCalendarAlertsContentObserver = new CalendarAlertsContentObserver(mHandler);
                // Passing true for notifyForDescendants also reports changes to URIs below the
                // alerts path, such as single rows.
                this.getContentResolver().registerContentObserver(
                        CalendarAdapter.getCalendarUriByPath(CalendarExtension.CP_CALENDAR_ALERTS),
                        true, mCalendarAlertsContentObserver);
                Intent intent = new Intent(CalendarBackgroundService.ACTION_SYNC_ALL_ALERTS);
                intent.setClass(this, CalendarBackgroundService.class);
                startService(intent);
            }
            if (mCalendarEventsContentObserver == null) {
                mCalendarEventsContentObserver = new CalendarEventsContentObserver(mHandler);
                this.getContentResolver().registerContentObserver(
                        CalendarAdapter.getCalendarUriByPath(CalendarExtension.CP_EVENTS), true,
                        mCalendarEventsContentObserver);
            }
            if (mEventContentObserver == null) {
                mEventContentObserver = new EventContentObserver(mHandler);
                // The source id is appended as a path segment, so a source id of 5 watches
                // READ_STATUS_URI/5. Passing false means only that exact URI is observed, not its
                // children.
                Uri uri = Uri.withAppendedPath(Notification.Event.READ_STATUS_URI,
                        Long.toString(sourceId));
                this.getContentResolver().registerContentObserver(uri, false, mEventContentObserver);
                Dbg.d("Register event observer: " + uri.toString());
            }
            if (mCalendarContentObserver == null) {
                mCalendarContentObserver = new CalendarContentObserver(mHandler);
                this.getContentResolver().registerContentObserver(
                        CalendarAdapter.getCalendarUriByPath(CalendarExtension.CP_CALENDARS), true,
                        mCalendarContentObserver);
            }

            if (mPreferenceListener == null) {
                mPreferenceListener = new PreferenceListener();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                sp.registerOnSharedPreferenceChangeListener(mPreferenceListener);
            }

            // The error-event check is requested on every call that has a valid source, even when
            // all observers already existed.
            Intent intent = new Intent(CalendarBackgroundService.ACTION_CHECK_ERROR_EVENT);
            intent.setClass(this, CalendarBackgroundService.class);
            startService(intent);
        }
    }

    /**
     * Show calendar view for an event.
     * 
     * @param context The Context.
     * @param alertId The Event Id from Calendar Content Provider.
     */
    private void viewCalendarEvent(Context context, String alertId) {
        // A null intent means the alert could not be turned into a viewable event, so obsolete
        // events are purged instead of opening anything.
        Intent intent = CalendarAdapter.getViewInPhoneIntent(
                context, alertId);
        if (intent == null) {
            Dbg.e("Failed to create 'View in phone' intent for alertId " + alertId
                    + ", refreshing database...");

            Intent serviceIntent = new Intent(
                    CalendarBackgroundService.ACTION_DELETE_OBSOLETED_EVENTS);
            serviceIntent.setClass(context, CalendarBackgroundService.class);
            context.startService(serviceIntent);
        } else {
            try {
                // Catching ActivityNotFoundException means a phone with no app for the intent only
                // logs a warning instead of crashing the service.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Dbg.w("Activity not found to handle intent: " + intent);
            }
        }
    }

    @Override
    protected void onViewEvent(Intent intent) {

        // The host's intent is expected to carry extras. The event id selects the event-stream
        // row, and the action says which button was pressed.
        Bundle bundle = intent.getExtras();
        int eventId = bundle.getInt("event_id");
        String action = bundle.getString("action");
        Dbg.d("onViewEvent(), extra action: " + action);
        String friendKey;
        try {
            // The friend key is the calendar alert id stored when the event was built. If it
            // cannot be read, the view request is dropped.
            friendKey = EventStreamAdapter.getFriendKey(this, eventId);
        } catch (EventStreamException e) {
            Dbg.e("onViewIntent. getFriendKey failed", e);
            return;
        }

        // Only "action_1" is handled. The two placeholder friend keys stand for "no calendars" and
        // "no enabled calendars" and have no alert behind them, so they open the settings screen
        // instead.
        if ("action_1".equals(action)) {
            if (CalendarExtension.FRIEND_KEY_NO_CALENDARS.equals(friendKey)
                    || CalendarExtension.FRIEND_KEY_NO_ENABLED_CALENDARS.equals(friendKey)) {
                intent = new Intent(this, CalendarPreferenceActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service
                // context rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // For a normal event, the friend key is passed on as the alert id.
                viewCalendarEvent(this, friendKey);
            }
        } else {
            Dbg.d("onViewEvent(), invaldid extra action: " + action);
        }
    }

    @Override
    public void onLocaleChanged() {
        super.onLocaleChanged();
        // On a locale change, all stored events are rebuilt in the background so their text uses
        // the new language.
        Intent intent = new Intent(CalendarBackgroundService.ACTION_TRANSLATE_ALL_EVENTS);
        intent.setClass(this, CalendarBackgroundService.class);
        startService(intent);
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new CalendarRegistrationInformation();
    }

    @Override
    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        // Each widget gets its own new Handler, along with the string resource for the empty-list
        // text.
        return new CalendarWidgetExtension(this, new Handler(), hostAppPackageName,
                R.string.widget_no_events);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    /**
     * Content Observer for the CalendarAlerts Content Provider table.
     */
    private class CalendarAlertsContentObserver extends ContentObserver {

        /**
         * Create CalendarAlertsContentObserver.
         * 
         * @param handler The Handler.
         */
        public CalendarAlertsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Dbg.d("Change occured in CalendarAlerts table.");

            // The callback runs on the service's handler thread, so it only forwards the change to
            // the background service instead of reading the table here.
            Intent intent = new Intent(CalendarBackgroundService.ACTION_CALENDAR_ALERTS_CHANGED);
            intent.setClass(CalendarService.this, CalendarBackgroundService.class);
            startService(intent);
        }
    }

    /**
     * Content Observer for the CalendarEvents Content Provider table.
     */
    private class CalendarEventsContentObserver extends ContentObserver {

        /**
         * Create CalendarEventsContentObserver.
         * 
         * @param handler The Handler.
         */
        public CalendarEventsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Dbg.d("Change occured in CalendarEvents table.");

            // Edits to calendar events reach the background service as their own action, separate
            // from alert changes.
            Intent intent = new Intent(CalendarBackgroundService.ACTION_CALENDAR_EVENTS_CHANGED);
            intent.setClass(CalendarService.this, CalendarBackgroundService.class);
            startService(intent);
        }
    }

    /**
     * Content Observer for the Event Provider table.
     */
    private class EventContentObserver extends DelayedContentObserver {

        /**
         * Create EventContentObserver.
         * 
         * @param handler The Handler.
         */
        public EventContentObserver(Handler handler) {
            // Unlike the other observers, this one goes through DelayedContentObserver with a
            // value of 1000, and its work happens in onChangeDelayed rather than in onChange.
            super(handler, 1000);
        }

        @Override
        public void onChangeDelayed() {
            Dbg.d("Change occured in event table");

            // ACTION_AEF_EVENTS_CHANGED has the value of ACTION_CALENDAR_EVENTS_CHANGED, so
            // read-status changes go through the same background path as calendar event edits.
            Intent intent = new Intent(CalendarBackgroundService.ACTION_AEF_EVENTS_CHANGED);
            intent.setClass(CalendarService.this, CalendarBackgroundService.class);
            startService(intent);
        }
    }

    /**
     * Content Observer for the CalendarContentObserver table. Forces a update
     * if any application changes tha calendar table.
     */
    private class CalendarContentObserver extends ContentObserver {

        /**
         * Create CalendarContentObserver.
         * 
         * @param handler The Handler.
         */
        public CalendarContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // When the calendars table changes, calendars may have been added or removed, so the
            // background service re-checks which placeholder error event, if any, should be shown.
            Intent intent = new Intent(CalendarBackgroundService.ACTION_CHECK_ERROR_EVENT);
            intent.setClass(CalendarService.this, CalendarBackgroundService.class);
            startService(intent);
        }
    }

    /**
     * Listen for Preference changes.
     */
    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // This uses contains rather than equals because the per-calendar keys from
            // CalendarUtil.getPreferenceKey append the calendar id, for example the prefix
            // followed by "7". Any other preference change is ignored.
            if (key.contains(CalendarExtension.PREF_CALENDAR_VISIBLE)) {
                Intent intent = new Intent(
                        CalendarBackgroundService.ACTION_CHECK_ERROR_EVENT);
                intent.setClass(CalendarService.this, CalendarBackgroundService.class);
                startService(intent);
            }
        }
    }
}
