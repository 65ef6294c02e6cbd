package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for SourceColumns table in the EventStream database. Provides
 * methods to insert / update / query / delete events in the database.
 */
public class EventStreamAdapter {

    /**
     * Protected constructor. Since this is a util class all methods should be
     * static.
     */
    protected EventStreamAdapter() {
    }

    /**
     * Utility to log exception and throw a new
     * {@link EventStreamException} instead.
     *
     * @param message The error message.
     * @param e The exception that should be logged.
     * @throws EventStreamException to indicate that an error occured.
     */
    private static void logAndThrow(String message, Exception e) throws EventStreamException {
        // The full exception is only logged. The thrown EventStreamException carries the message
        // alone and has no cause attached.
        Dbg.e(message, e);
        throw new EventStreamException(message);
    }

    /**
     * Bulk insert of events.
     *
     * @param context
     *            The context.
     * @param values
     *            An array of events to insert.
     *
     * @return The number of successfully inserted events.
     *
     *         Returns {@code 0} if a {@link SecurityException} occurs.
     */
    public static int bulkInsertEvents(Context context, ContentValues[] values) {
        int nrInserted = 0;

        // A null context returns 0 without touching the provider.
        if (context != null) {
            try {
                // SQL and security failures are logged and swallowed, so callers see 0 rather than
                // an exception.
                nrInserted = context.getContentResolver().bulkInsert(Notification.Event.URI,
                        values);
            } catch (SQLException e) {
                Dbg.w("Failed to create events", e);
            } catch (SecurityException e) {
                Dbg.w("Failed to create events", e);
            }
        }

        return nrInserted;
    }

    /**
     * Updates the event with the friend_key given in {@code values}.
     *
     * Only updates the event if the {@code friend_key} exists in the database,
     * no insert will be made otherwise.
     *
     * @param context
     *            The context.
     * @param values
     *            Event to update.
     *
     * @return The number of successfully updated events.
     *
     *         Returns {@code 0} if a {@link SecurityException} occurs.
     */
    public static int updateEvent(Context context, ContentValues values) {
        int updatedAlerts = 0;

        // Requires a friend key in values. Every row with that friend key is updated, and nothing
        // is inserted.
        if (context != null && values != null && values.containsKey(Notification.Event.FRIEND_KEY)) {
            try {
                updatedAlerts = NotificationUtil.updateEvents(context, values,
                        Notification.Event.FRIEND_KEY + "=?",
                        new String[] {
                            values.getAsString(Notification.Event.FRIEND_KEY)
                        }
                );
            } catch (SQLException e) {
                Dbg.w("Failed to create events", e);
            } catch (SecurityException e) {
                Dbg.w("Failed to create events", e);
            }
        }

        return updatedAlerts;
    }

    /**
     * Delete all events in the database.
     *
     * @param context
     *            The context.
     *
     * @return The number of deleted rows.
     *
     * @throws EventStreamException
     *             If an SQL error, an IllegalArgumentException or a
     *             SecurityException occurs.
     */
    public static int deleteAllEvents(Context context) throws EventStreamException {
        int deleted = 0;
        try {
            // A null selection and null arguments match every row of the event table.
            deleted = NotificationUtil.deleteEvents(context, null, null);
        } catch (SQLException e) {
            logAndThrow("Failed to delete all events", e);
        } catch (IllegalArgumentException e) {
            logAndThrow("Failed to delete all events", e);
        } catch (SecurityException e) {
            logAndThrow("Failed to delete all events", e);
        }

        return deleted;
    }

    /**
     * Get all events from the database (for the provided source).
     *
     * @param context
     *            the context
     * @param sourceKey
     *            the id of the source used
     * @return a list with all friendkeys
     * @throws EventStreamException
     *             if an error occurred while querying the eventStream
     */
    public static List<String> getFriendKeys(Context context, String sourceKey)
            throws EventStreamException {
        Cursor c = null;
        List<String> friendKeys = new ArrayList<String>();

        // An unknown source (-1) yields an empty list rather than an exception.
        long sourceId = NotificationUtil.getSourceId(context, sourceKey);
        if (sourceId != -1) {

            try {
                c = NotificationUtil.queryEvents(context,
                        new String[] {
                            Notification.Event.FRIEND_KEY
                        },
                        Notification.Event.SOURCE_ID + " = " + sourceId,
                        null,
                        null);

                // A null cursor counts as failure, whereas an empty result just yields an empty
                // list.
                if (c == null) {
                    throw new EventStreamException("Failed to query eventstream");
                }

                if (c.moveToFirst()) {
                    int friendKeyColumn = c.getColumnIndexOrThrow(Notification.Event.FRIEND_KEY);

                    do {
                        // Rows with a null friend key are skipped.
                        if (!c.isNull(friendKeyColumn)) {
                            friendKeys.add(c.getString(friendKeyColumn));
                        }
                    } while (c.moveToNext());
                }

            } catch (SQLException e) {
                logAndThrow("Failed to query events", e);
            } catch (SecurityException e) {
                logAndThrow("Failed to query events", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return friendKeys;
    }

    /**
     * Delete events from the database with matching friend key.
     *
     * @param context
     *            The context
     * @param friendKeys
     *            The friend keys
     * @return the number of deleted events
     * @throws EventStreamException
     *             If an SQL error occurred during delete
     */
    public static int deleteEvents(Context context, List<String> friendKeys)
            throws EventStreamException {
        int deleted = 0;
        try {
            // The count sums the events that the provider deleted. A failure stops the loop and
            // throws, and earlier deletions stay in place.
            for (int i = 0; i < friendKeys.size(); i++) {

                String[] selectionArgs = new String[] {
                    friendKeys.get(i)
                };
                deleted += NotificationUtil.deleteEvents(context,
                        Notification.Event.FRIEND_KEY + "=?", selectionArgs);
            }

        } catch (SQLException e) {
            logAndThrow("Failed to delete events", e);
        } catch (SecurityException e) {
            logAndThrow("Failed to delete events", e);
        }
        return deleted;
    }

    /**
     * Get the friend key from the database with matching event id.
     *
     * @param context
     *            The context
     * @param eventId
     *            The event id
     * @return a friendkey string
     * @throws EventStreamException
     *             If an error occurred during the query
     */
    public static String getFriendKey(Context context, long eventId)
            throws EventStreamException {
        Cursor c = null;
        String friendKey = null;
        try {

            // Selects by event id. The id is a long, so it is concatenated into the selection
            // directly.
            c = NotificationUtil.queryEvents(context, new String[] {
                "event._id", Notification.Event.FRIEND_KEY
            }, "event._id=" + eventId, null, null);

            if (c == null) {
                throw new EventStreamException("Failed to query eventstream");
            }

            // No matching row leaves the result null.
            if (c.moveToFirst()) {
                int friendKeyColumn = c.getColumnIndexOrThrow(Notification.Event.FRIEND_KEY);
                friendKey = c.getString(friendKeyColumn);
            }

        } catch (SQLException e) {
            logAndThrow("Failed to query events", e);
        } catch (SecurityException e) {
            logAndThrow("Failed to query events", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return friendKey;
    }

    /**
     * Checks the EventStream to see if any read events exist which belong to
     * the specified source, and returns a list of the corresponding friend keys
     * (pkeys from the corresponding source table)
     *
     * @param context
     *            The context.
     * @param sourceKey
     *            the key to the source
     * @return The list of friend keys for read events
     */
    public static ArrayList<Long> getReadFriendKeys(Context context, String sourceKey)
            throws EventStreamException {
        Cursor c = null;
        ArrayList<Long> retval = new ArrayList<Long>();

        // Unlike the other methods here, a null context throws instead of returning an empty
        // result.
        if (context == null) {
            throw new EventStreamException("Context null");
        }

        long sourceId = NotificationUtil.getSourceId(context, sourceKey);
        if (sourceId != -1) {

            try {
                c = NotificationUtil
                        .queryEvents(
                                context,
                                new String[] {
                                        Notification.Event.FRIEND_KEY, Notification.Event.READ_STATUS
                                },
                                Notification.Event.READ_STATUS + " = 1 AND "
                                        + Notification.Event.SOURCE_ID + " = " + sourceId,
                                        null,
                                        null);

                if (c == null) {
                    throw new EventStreamException("Failed to query events");
                }

                int keyColumn = c.getColumnIndexOrThrow(Notification.Event.FRIEND_KEY);

                // A fresh cursor starts before the first row, so moveToNext visits every row.
                // Friend keys are read as longs.
                while (c.moveToNext()) {
                    retval.add(c.getLong(keyColumn));
                }

            } catch (SQLException e) {
                logAndThrow("Failed to query events", e);
            } catch (SecurityException e) {
                logAndThrow("Failed to query events", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return retval;
    }

    /**
     * Check if the Event Stream database contains an Event with the provided
     * friend key.
     *
     * @param context
     *            The context.
     * @param friendKey
     *            the friend key
     * @return true if the Event Stream db contains an Event with friend key
     */
    public static boolean hasEventWithFriendKey(Context context, String friendKey) {
        boolean hasEvent = false;
        Cursor cursor = null;
        try {
            // A null projection returns all columns. Only the row count is used.
            cursor = NotificationUtil.queryEvents(
                    context,
                    null,
                    Notification.Event.FRIEND_KEY + " = ?",
                    new String[] {
                        friendKey
                    },
                    null
                    );
            if (cursor != null && cursor.getCount() > 0) {
                hasEvent = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasEvent;
    }

}
