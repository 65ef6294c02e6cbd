/*
 * Supplies the registration data that the registration adapter passes to the host. It declares the
 * required API versions: notification 2, widget 1, and none for control or sensor. It accepts only
 * the notification widget size and builds ContentValues for the extension and for each of the two
 * sources, alerts and errors. All strings and the package name come from ApplicationData's
 * application context. Each icon is an android.resource URI made from the package name and a
 * drawable id.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;

import com.sonyericsson.extras.liveware.extension.calendar.application.ApplicationData;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.NotificationWidgetExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * The CalendarRegistrationInformation is a implementation of the abstract
 * RegistrationInformation. It is used by the registration adapter to supply
 * relevant registration information depending on the supported API.
 */
public class CalendarRegistrationInformation extends RegistrationInformation {

    @Override
    public int getRequiredNotificationApiVersion() {
        // The same value is written into the extension configuration as notificationApiVersion, so
        // the two stay consistent.
        return 2;
    }

    @Override
    public int getRequiredWidgetApiVersion() {
        return 1;
    }

    @Override
    public int getRequiredControlApiVersion() {
        return API_NOT_REQUIRED;
    }

    @Override
    public int getRequiredSensorApiVersion() {
        return API_NOT_REQUIRED;
    }

    @Override
    public boolean isWidgetSizeSupported(int width, int height) {
        // Supporting only the notification widget size
        return (width == NotificationWidgetExtension
                .getSupportedWidgetWidth(ApplicationData.getAppContext()))
                && height == NotificationWidgetExtension
                        .getSupportedWidgetHeight(ApplicationData.getAppContext());
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        String iconHostapp = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(ApplicationData.getAppContext().getPackageName())
                .appendPath(Integer.toString(R.drawable.calendar_reminder_icon)).build()
                .toString();

        String iconExtension = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(ApplicationData.getAppContext().getPackageName())
                .appendPath(Integer.toString(R.drawable.calendar_reminder_icon)).build()
                .toString();

        ContentValues values = new ContentValues();
        // The host can open CalendarPreferenceActivity from this class name to let the user pick
        // calendars.
        values.put("configurationActivity",
                CalendarPreferenceActivity.class.getName());
        values.put("configurationText", ApplicationData.getAppContext()
                .getResources().getString(R.string.preferences_title));
        values.put("name", ApplicationData.getAppContext()
                .getResources().getString(R.string.extension_name));
        values.put("extension_key",
                CalendarExtension.EXTENSION_KEY);
        values.put("iconLargeUri", iconHostapp);
        values.put("extensionIconUri", iconExtension);
        values.put("notificationApiVersion",
                getRequiredNotificationApiVersion());
        values.put("packageName", ApplicationData.getAppContext()
                .getPackageName());
        return values;
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        // The alerts source is added first, then the errors source. CalendarBackgroundService
        // looks up the errors source through SOURCE_KEY_ERRORS when it adds error events.
        List<ContentValues> bulkValues = new ArrayList<ContentValues>();
        bulkValues.add(getSourceRegistrationConfiguration(CalendarExtension.SOURCE_KEY_ALERTS));
        bulkValues.add(getSourceRegistrationConfiguration(CalendarExtension.SOURCE_KEY_ERRORS));
        return bulkValues.toArray(new ContentValues[bulkValues.size()]);
    }

    /**
     * Get source registration configuration for a source key
     */
    public ContentValues getSourceRegistrationConfiguration(String sourceKey) {
        ContentValues values = new ContentValues();
        // Every source is registered as enabled.
        values.put("enabled", 1);

        // Any key other than SOURCE_KEY_ALERTS gets the error name and no text-to-speech, and a
        // null key throws NullPointerException here.
        if (sourceKey.equals(CalendarExtension.SOURCE_KEY_ALERTS)) {
            values.put("name", ApplicationData.getAppContext().getString(
                    R.string.source_name));
            values.put("textToSpeech", ApplicationData.getAppContext()
                    .getString(R.string.source_tts));
        } else {
            values.put("name", ApplicationData.getAppContext().getString(
                    R.string.source_name_errors));
        }

        // For alerts, the view action is left out only when the manufacturer string matches this
        // exact value and the old calendar database is in use; in every other case the action and
        // its icon are added.
        if (sourceKey.equals(CalendarExtension.SOURCE_KEY_ALERTS)) {
            // Only use the view in phone action if we have a new-ish database..
            if (Build.MANUFACTURER.equals("Sony Ericsson")
                    && CalendarAdapter.oldDatabaseImplementation()) {
                Dbg.d("Calendar 'View in phone' not supported on this model");
            } else {
                values.put("action_1", ApplicationData.getAppContext()
                        .getResources().getString(R.string.action_event_1));
                values.put("action_icon_1",
                        new Uri.Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(ApplicationData.getAppContext().getPackageName())
                                .appendPath(Integer.toString(R.drawable.actions_view_in_phone_icon))
                                .build().toString());
            }
        } else {
            // The error source always gets the settings action, with no icon.
            values.put("action_1", ApplicationData.getAppContext()
                    .getString(R.string.error_action_settings));
        }

        values.put(
                "iconUri1",
                new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(ApplicationData.getAppContext().getPackageName())
                        .appendPath(Integer.toString(R.drawable.calendar_reminder_icon_30))
                        .build().toString());
        values.put(
                "iconUri2",
                new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(ApplicationData.getAppContext().getPackageName())
                        .appendPath(Integer.toString(R.drawable.reminder_icon)).build().toString());
        values.put("packageName", ApplicationData.getAppContext()
                .getPackageName());
        values.put("iconUriBlackWhite", new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(ApplicationData.getAppContext().getPackageName())
                .appendPath(Integer.toString(R.drawable.lance_calendar_event_icn)).build()
                .toString());
        // updateTime is set to the current time each time this method is called.
        values.put("updateTime", System.currentTimeMillis());
        // The source key is stored as the extension-specific id, so each registered source can be
        // matched back to its key.
        values.put("extension_specific_id", sourceKey);
        return values;
    }
}
