/*
 * Stand-in for the host's extension library: access to this extension's sources and events in
 * the host application's provider.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

/**
 * Queries and changes the events of this package's sources only.
 */
public final class NotificationUtil {

    private NotificationUtil() {
    }

    /**
     * @return The _id of this package's source with the source key, else -1.
     */
    public static long getSourceId(Context context, String sourceKey) {
        long sourceId = -1;
        Cursor cursor = context.getContentResolver().query(Notification.Source.URI,
                new String[] {
                    BaseColumns._ID
                },
                Notification.Source.PACKAGE_NAME + " = ? AND "
                        + Notification.Source.EXTENSION_SPECIFIC_ID + " = ?",
                new String[] {
                        context.getPackageName(), sourceKey
                }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    sourceId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return sourceId;
    }

    /**
     * @return A where clause that keeps the events of this package's sources,
     *         "0" when it has none.
     */
    public static String getEventsWhere(Context context) {
        StringBuilder ids = new StringBuilder();
        Cursor cursor = context.getContentResolver().query(Notification.Source.URI,
                new String[] {
                    BaseColumns._ID
                }, Notification.Source.PACKAGE_NAME + " = ?", new String[] {
                    context.getPackageName()
                }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.append(ids.length() > 0 ? "," : "").append(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (ids.length() == 0) {
            return "0";
        }
        return Notification.Event.SOURCE_ID + " IN (" + ids + ")";
    }

    public static Cursor queryEvents(Context context, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(Notification.Event.URI, projection,
                limitToOwnEvents(context, selection), selectionArgs, sortOrder);
    }

    public static int updateEvents(Context context, ContentValues values, String where,
            String[] selectionArgs) {
        return context.getContentResolver().update(Notification.Event.URI, values,
                limitToOwnEvents(context, where), selectionArgs);
    }

    /**
     * Deletes the matching events of this package's sources, all of them
     * when the selection is null.
     */
    public static int deleteEvents(Context context, String where, String[] selectionArgs) {
        return context.getContentResolver().delete(Notification.Event.URI,
                limitToOwnEvents(context, where), selectionArgs);
    }

    public static Uri addEvent(Context context, ContentValues values) {
        return context.getContentResolver().insert(Notification.Event.URI, values);
    }

    private static String limitToOwnEvents(Context context, String selection) {
        String where = getEventsWhere(context);
        return selection == null ? where : "(" + where + ") AND (" + selection + ")";
    }
}
