/*
 * Stand-in for the host application's provider (registered extensions, their sources and the
 * event stream) and for the phone's calendar provider (calendars, calendar alerts and
 * attendees). Each instance keeps the tables of the authority it is registered under in an
 * in-memory SQLite database.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

/**
 * A content provider over SQLite tables named by the first path segment of
 * the URI. Every change notifies its URI; a change of an event's readStatus
 * also notifies Notification.Event.READ_STATUS_URI/sourceId, as the host does
 * when the accessory reads an event.
 */
public class StandInProvider extends ContentProvider {

    /** Authority of the phone's calendar provider. */
    public static final String CALENDAR_AUTHORITY = "com.android.calendar";

    private static final String[] HOST_TABLES = new String[] {
            "CREATE TABLE extension (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " configurationActivity TEXT, configurationText TEXT, extension_key TEXT,"
                    + " iconLargeUri TEXT, extensionIconUri TEXT, packageName TEXT,"
                    + " notificationApiVersion INTEGER, widgetApiVersion INTEGER,"
                    + " controlApiVersion INTEGER, sensorApiVersion INTEGER)",
            "CREATE TABLE source (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER,"
                    + " name TEXT, textToSpeech TEXT, action_1 TEXT, action_icon_1 TEXT,"
                    + " iconUri1 TEXT, iconUri2 TEXT, iconUriBlackWhite TEXT, packageName TEXT,"
                    + " updateTime INTEGER, extension_specific_id TEXT)",
            "CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceId INTEGER,"
                    + " friend_key TEXT, display_name TEXT, title TEXT, message TEXT,"
                    + " personal INTEGER, publishedTime INTEGER, timeStamp INTEGER,"
                    + " readStatus INTEGER DEFAULT 0, contacts_reference TEXT,"
                    + " profile_image_uri TEXT)"
    };

    private static final String[] CALENDAR_TABLES = new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " calendar_displayName TEXT)",
            "CREATE TABLE calendar_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " event_id INTEGER, state INTEGER, begin INTEGER, end INTEGER,"
                    + " alarmTime INTEGER, calendar_id INTEGER, title TEXT, description TEXT,"
                    + " eventLocation TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER)"
    };

    private SQLiteDatabase mDb;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Each attach creates a new in-memory database, so every row is gone when the process
        // ends, unlike the Android calendar provider, which keeps its calendars, alerts and
        // attendees across restarts.
        mDb = SQLiteDatabase.create(null);
        for (String table : CALENDAR_AUTHORITY.equals(info.authority) ? CALENDAR_TABLES
                : HOST_TABLES) {
            mDb.execSQL(table);
        }
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDb.query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("event".equals(table(uri))) {
            values.put("timeStamp", System.currentTimeMillis());
        }
        long id = mDb.insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Cursor sources = null;
        if (values.containsKey(Notification.Event.READ_STATUS)) {
            sources = mDb.query(true, table(uri), new String[] {
                Notification.Event.SOURCE_ID
            }, selection, selectionArgs, null, null, null, null);
        }
        int count = mDb.update(table(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            while (sources != null && sources.moveToNext()) {
                getContext().getContentResolver().notifyChange(Uri.withAppendedPath(
                        Notification.Event.READ_STATUS_URI, sources.getString(0)), null);
            }
        }
        if (sources != null) {
            sources.close();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the first path segment picks the table, and any later segment such as an appended _id
     * is ignored, so a query, update or delete on a row URI such as calendars/5 reaches the whole
     * table, unlike the Android calendar provider, which limits such a URI to that one row.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }
}
