/*
 * Stand-in for the host's extension library: the service that takes the host application's
 * requests. The names of the requests and their extras are this stand-in's own.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the host application's requests: registration, viewing an event,
 * the locale change and the widget's start, stop and touches.
 */
public abstract class ExtensionService extends Service {

    private static final String PREFIX = "com.sonyericsson.extras.liveware.extension.util.";

    /** The host asks the extension to register. */
    public static final String ACTION_REGISTER_REQUEST = PREFIX + "REGISTER_REQUEST";

    /** The user chose an action on an event: extras event_id and action. */
    public static final String ACTION_VIEW_EVENT = PREFIX + "VIEW_EVENT";

    /** The host shows the widget: extras host package, width and height. */
    public static final String ACTION_WIDGET_START = PREFIX + "WIDGET_START";

    /** The host no longer shows the widget: extra host package. */
    public static final String ACTION_WIDGET_STOP = PREFIX + "WIDGET_STOP";

    /** The user touched the widget: extras host package, touch type, x and y. */
    public static final String ACTION_WIDGET_TOUCH = PREFIX + "WIDGET_TOUCH";

    public static final String EXTRA_EVENT_ID = "event_id";

    public static final String EXTRA_ACTION = "action";

    public static final String EXTRA_HOST_PACKAGE = "host_package";

    public static final String EXTRA_WIDGET_WIDTH = "widget_width";

    public static final String EXTRA_WIDGET_HEIGHT = "widget_height";

    public static final String EXTRA_TOUCH_TYPE = "touch_type";

    public static final String EXTRA_X = "x";

    public static final String EXTRA_Y = "y";

    /** The extension's key in the host's extension table. */
    private final String mExtensionKey;

    /** The widgets shown, by host package. */
    private final Map<String, WidgetExtension> mWidgets = new HashMap<String, WidgetExtension>();

    /**
     * @param extensionKey The extension's key.
     */
    public ExtensionService(String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleRequest(intent);
        }
        if (!keepRunningWhenConnected()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void handleRequest(Intent intent) {
        String action = intent.getAction();
        String host = intent.getStringExtra(EXTRA_HOST_PACKAGE);
        if (ACTION_REGISTER_REQUEST.equals(action)) {
            // Registration runs synchronously here and reports straight to onRegisterResult,
            // whereas the library's service carries it out in a background task.
            register();
        } else if (ACTION_VIEW_EVENT.equals(action)) {
            onViewEvent(intent);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            onLocaleChanged();
        } else if (ACTION_WIDGET_START.equals(action)) {
            if (!mWidgets.containsKey(host) && getRegistrationInformation().isWidgetSizeSupported(
                    intent.getIntExtra(EXTRA_WIDGET_WIDTH, 0),
                    intent.getIntExtra(EXTRA_WIDGET_HEIGHT, 0))) {
                WidgetExtension widget = createWidgetExtension(host);
                if (widget != null) {
                    mWidgets.put(host, widget);
                    widget.onStartRefresh();
                }
            }
        } else if (ACTION_WIDGET_STOP.equals(action)) {
            WidgetExtension widget = mWidgets.remove(host);
            if (widget != null) {
                widget.onStopRefresh();
            }
        } else if (ACTION_WIDGET_TOUCH.equals(action)) {
            WidgetExtension widget = mWidgets.get(host);
            if (widget != null) {
                widget.onTouch(intent.getIntExtra(EXTRA_TOUCH_TYPE, 0),
                        intent.getIntExtra(EXTRA_X, 0), intent.getIntExtra(EXTRA_Y, 0));
            }
        }
    }

    /**
     * Writes the extension and its sources into the host's tables, then
     * reports the result to onRegisterResult.
     */
    private void register() {
        boolean result = false;
        try {
            RegistrationInformation information = getRegistrationInformation();
            ContentValues extension = information.getExtensionRegistrationConfiguration();
            extension.put("notificationApiVersion",
                    information.getRequiredNotificationApiVersion());
            extension.put("widgetApiVersion", information.getRequiredWidgetApiVersion());
            extension.put("controlApiVersion", information.getRequiredControlApiVersion());
            extension.put("sensorApiVersion", information.getRequiredSensorApiVersion());
            updateOrInsert(Notification.Extension.URI, extension, "extension_key = ?",
                    mExtensionKey);
            for (ContentValues source : information.getSourceRegistrationConfigurations()) {
                updateOrInsert(Notification.Source.URI, source,
                        Notification.Source.PACKAGE_NAME + " = ? AND "
                                + Notification.Source.EXTENSION_SPECIFIC_ID + " = ?",
                        getPackageName(),
                        source.getAsString(Notification.Source.EXTENSION_SPECIFIC_ID));
            }
            result = true;
        } catch (SQLException e) {
            Dbg.e("Registration failed", e);
        } catch (IllegalArgumentException e) {
            Dbg.e("Registration failed", e);
        } catch (SecurityException e) {
            Dbg.e("Registration failed", e);
        }
        onRegisterResult(result);
    }

    private void updateOrInsert(Uri uri, ContentValues values, String where, String... args) {
        if (getContentResolver().update(uri, values, where, args) == 0) {
            getContentResolver().insert(uri, values);
        }
    }

    @Override
    public void onDestroy() {
        for (WidgetExtension widget : mWidgets.values()) {
            widget.onStopRefresh();
        }
        mWidgets.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * @return What the extension registers with the host.
     */
    protected abstract RegistrationInformation getRegistrationInformation();

    /**
     * Called after a registration request.
     *
     * @param result True if the registration succeeded.
     */
    public void onRegisterResult(boolean result) {
    }

    /**
     * Called when the user chose an action on one of the extension's events.
     *
     * @param intent The request, with the extras event_id and action.
     */
    protected void onViewEvent(Intent intent) {
    }

    /**
     * Called when the phone's language changed; registers again so that the
     * host's names follow the language.
     */
    public void onLocaleChanged() {
        register();
    }

    /**
     * @return The widget to show on the host, null for none.
     */
    public WidgetExtension createWidgetExtension(String hostAppPackageName) {
        return null;
    }

    /**
     * @return True to keep the service running after a request.
     */
    protected boolean keepRunningWhenConnected() {
        return false;
    }
}
