/*
 * Stand-in for the host's extension library: a widget that shows one of the extension's events.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.BaseColumns;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

/**
 * A widget that shows an event of the extension's sources and is redrawn
 * when the events change.
 */
public abstract class NotificationWidgetExtension extends WidgetExtension {

    /** Broadcast to the host application to show the extension's events. */
    public static final String ACTION_SHOW_EVENTS =
            "com.sonyericsson.extras.liveware.extension.util.SHOW_EVENTS";

    /** The extension key of the events to show. */
    public static final String EXTRA_EXTENSION_KEY = "extension_key";

    /** Columns of the event that the widget shows. */
    protected static final String[] EVENT_PROJECTION = new String[] {
            Notification.Event.FRIEND_KEY, Notification.Event.PUBLISHED_TIME,
            Notification.Event.SOURCE_ID
    };

    protected final String mExtensionKey;

    protected final int mDefaultSourceIconResourceId;

    /** The event shown last, null for none. */
    protected NotificationWidgetEvent mLastEvent = null;

    private final int mNoEventsText;

    private ContentObserver mEventObserver = null;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            updateWidget(false);
        }
    };

    public NotificationWidgetExtension(Context context, Handler handler,
            String hostAppPackageName, String extensionKey, int noEventsText,
            int defaultSourceIconResourceId) {
        super(context, handler, hostAppPackageName);
        mExtensionKey = extensionKey;
        mNoEventsText = noEventsText;
        mDefaultSourceIconResourceId = defaultSourceIconResourceId;
    }

    public static int getSupportedWidgetWidth(Context context) {
        return SmartWatchConst.WIDGET_WIDTH;
    }

    public static int getSupportedWidgetHeight(Context context) {
        return SmartWatchConst.WIDGET_HEIGHT;
    }

    @Override
    public void onStartRefresh() {
        if (mEventObserver == null) {
            mEventObserver = new ContentObserver(mHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    updateWidget(true);
                }
            };
            mContext.getContentResolver().registerContentObserver(Notification.Event.URI, true,
                    mEventObserver);
        }
        updateWidget(false);
    }

    @Override
    public void onStopRefresh() {
        if (mEventObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mEventObserver);
            mEventObserver = null;
        }
        cancelScheduledRefresh(mExtensionKey);
    }

    /**
     * Asks the host application to show the extension's events.
     */
    @Override
    public void onTouch(int type, int x, int y) {
        Intent intent = new Intent(ACTION_SHOW_EVENTS);
        intent.setPackage(mHostAppPackageName);
        intent.putExtra(EXTRA_EXTENSION_KEY, mExtensionKey);
        mContext.sendBroadcast(intent);
    }

    protected String getNoEventsText() {
        return mContext.getString(mNoEventsText);
    }

    /**
     * @return The number of unread events of this package's sources.
     */
    protected int getCount() {
        Cursor cursor = NotificationUtil.queryEvents(mContext, new String[] {
            BaseColumns._ID
        }, Notification.Event.READ_STATUS + " = 0", null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * @return The icon of the source, null if it has none.
     */
    protected String getSourceIconUri(long sourceId) {
        Cursor cursor = mContext.getContentResolver().query(Notification.Source.URI,
                new String[] {
                    Notification.Source.ICON_URI_1
                }, BaseColumns._ID + " = ?", new String[] {
                    Long.toString(sourceId)
                }, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Redraws the widget at the time, in milliseconds since the epoch.
     */
    protected void scheduleRefresh(long time, String key) {
        mHandler.postAtTime(mRefresh, key,
                SystemClock.uptimeMillis() + time - System.currentTimeMillis());
    }

    protected void cancelScheduledRefresh(String key) {
        mHandler.removeCallbacks(mRefresh, key);
    }

    /**
     * Draws the widget and sends it to the host.
     *
     * @param doCompare If true, the widget is not drawn when its event has
     *            not changed.
     */
    protected abstract void updateWidget(boolean doCompare);

    /**
     * @return The event to show, null for none.
     */
    protected abstract NotificationWidgetEvent getEvent();

    /**
     * @return A cursor on the row of the event to show, null for none.
     */
    protected abstract Cursor getEventCursor();
}
