/*
 * Syncs calendar alerts into the notification event stream and keeps the two consistent.
 * addCalendarAlertsToEventStream inserts new alerts in batches, removeObsoleteAlerts deletes
 * stream events whose alert is gone, refreshKnownAlerts rewrites existing events, and
 * updateCalendarAlertsWithReadEvents dismisses alerts the user read in the stream. Every path
 * builds its row through getEventValues, which keys an event by the alert id in "friend_key" and
 * composes the message from the date, the remaining or overdue time, the location, the description
 * and the attendees. getEventValues returns null when no alerts source is registered, and callers
 * skip such alerts.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.Dbg;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * calendar utils.
 */
public final class CalendarUtil {

    /** Milliseconds in one minute. */
    private static final int CONVERT_MINUTES = 60 * 1000;
    /** Milliseconds in one hour. */
    private static final int CONVERT_HOURS = CONVERT_MINUTES * 60;
    /** Milliseconds in one day. */
    private static final int CONVERT_DAYS = CONVERT_HOURS * 24;

    /** Columns to check if event already exists when inserting alerts. */
    private static final String[] EVENT_PROJECTION = new String[] {
            "contacts_reference", "display_name", "friend_key", "title",
            "message", "profile_image_uri",
            "publishedTime", "sourceId"
    };

    /**
     * Delay between bulk inserts.
     */
    private static final int BULK_INSERT_DELAY = 20;
    /** Max number of events in one bulk-insert. */
    private static final int BULK_INSERT_MAX_COUNT = 50;
    
    
    /**
     * Check if string is null or empty.
     * 
     * @param string String to check.
     * 
     * @return True if string is null or blank.
     */
    public static boolean isEmptyOrBlank(String string) {
        // Both null and whitespace-only text count as blank: "  " trims to "", which
        // TextUtils.isEmpty reports as empty.
        return string == null ? true : TextUtils.isEmpty(string.trim());
    }

    /**
     * Add new alerts that is not already added to the event stream.
     * 
     * @param context The context.
     */
    public static void addCalendarAlertsToEventStream(Context context) {
        Dbg.d("Adding new alerts to EventStream");
        // The count is only added to by bulkInsertEvents results and is used only for the final
        // log line.
        int nbrInsertedEvents = 0;
        try {
            // These are the friend keys (alert ids) already in the stream for this source. A known
            // key triggers the duplicate check below instead of a direct insert.
            List<String> existingIds = EventStreamAdapter.getFriendKeys(context,
                    CalendarExtension.SOURCE_KEY_ALERTS);

            Collection<CalendarAlert> alerts = CalendarAdapter.getAlertList(context);

            if (alerts.size() > 0) {
                List<ContentValues> bulkValues = new ArrayList<ContentValues>();
                
                for (CalendarAlert alert : alerts) {
                    ContentValues eventValues = getEventValues(context, alert);
                    // A null result means there is no alerts source, so the alert is skipped
                    // rather than inserted without a sourceId.
                    if (eventValues != null) {
                    	
                        // A known friend key is skipped only if the oldest event with that key has
                        // the same publishedTime. If the alert's begin time changed, the alert is
                        // inserted again as a new event.
                        if (existingIds.contains(eventValues.getAsString("friend_key"))) {
                            // Skip the alert if an event with the same published time already exists.
                            Cursor c = NotificationUtil.queryEvents(context, EVENT_PROJECTION,
                                    "friend_key = " + eventValues.getAsString("friend_key"),
                                    null, "timeStamp asc limit 1");
                            try {
                                // An empty cursor means the known key had no matching row, so the
                                // alert falls through and is added.
                                if (c != null && c.moveToFirst()) {
                                    int col = c.getColumnIndex("publishedTime");
                                    long began = c.getLong(col);

                                    if (began == eventValues.getAsLong("publishedTime")) {
                                        Dbg.d("Alert already exists ignoring: " + eventValues.getAsString("friend_key"));
                                        // The finally block still closes the cursor before the
                                        // loop goes on.
                                        continue;
                                    }
                                }
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }
                        bulkValues.add(eventValues);
                        Dbg.d("Adding alertId: " + eventValues.getAsString("friend_key"));
                        
                        // Insert in batches
                        if (bulkValues.size() >= BULK_INSERT_MAX_COUNT) {
                            nbrInsertedEvents += EventStreamAdapter.bulkInsertEvents(context,
                                    bulkValues.toArray(new ContentValues[bulkValues.size()]));
                            bulkValues.clear();
                            
                            try {
                            	// Short pause between batches
								Thread.sleep(BULK_INSERT_DELAY);
							} catch (InterruptedException e) {
							}
                        }
                    }
                }
                
                // This flushes the last partial batch, which holds fewer than
                // BULK_INSERT_MAX_COUNT values, or none if the count was an exact multiple.
                if (bulkValues.size() > 0) {
                    nbrInsertedEvents += EventStreamAdapter.bulkInsertEvents(context,
                            bulkValues.toArray(new ContentValues[bulkValues.size()]));
                }
            }

            Dbg.v("Added " + nbrInsertedEvents + " event(s).");
        } catch (EventStreamException e) {
            Dbg.e("Failed in addCalendarAlertsToEventStream", e);
        }
    }

    /**
     * Get EventValues from an alert.
     * 
     * @param context The context.
     * @param alert The CalendarAlert.
     * 
     * @return The Event values.
     */
    public static ContentValues getEventValues(Context context, CalendarAlert alert) {
        ContentValues values = new ContentValues();
        // Storing the alert id as a string makes it match the friend keys compared elsewhere, for
        // example id 42 becomes "42".
        values.put("friend_key", "" + alert.mId);
        
        // State 1 marks the event unread and state 2 marks it read. Any other state leaves
        // readStatus out, so an update keeps the stored value.
        switch (alert.mState) {
            case 1:
                values.put("readStatus", false);
                break;
            case 2:
                values.put("readStatus", true);
                break;
            default:
                break;
        }
        
        if (!isEmptyOrBlank(alert.mTitle)) {
            values.put("display_name", alert.mTitle);
        }
        values.put("publishedTime", alert.mBegin);
        values.put("title", context.getResources().getString(R.string.extension_name));

        String delimiter = "\n";
        String doubleDelimiter = delimiter + delimiter;
        StringBuilder sb = new StringBuilder();

		// Check if time is set for event
		if (alert.mBegin > 0) {
			sb.append(CalendarAdapter.getMeetingDateTimeString(context,
					alert.mBegin, alert.mEnd, alert.mIsAllDay,
					alert.mTimeZone));
			sb.append(delimiter);
		}
		
		// Calculate time left if not an allday event
		if (!alert.mIsAllDay) { 
			long eventTime = alert.mBegin;

			long currentTime = System.currentTimeMillis();
			// A positive value means the event is still ahead and a negative one means it has
			// started. Each unit is truncated toward zero before abs, so -5,400,000 ms (90 minutes
			// past) gives 90 minutes, 1 hour and 0 days.
			long remainingTime = eventTime - currentTime;

			long elapsedMinutes = Math.abs(remainingTime
					/ CONVERT_MINUTES);

			long elapsedHours = Math.abs(remainingTime
					/ CONVERT_HOURS);

			long elapsedDays = Math.abs(remainingTime
					/ CONVERT_DAYS);

			long elapsedWeeks = elapsedDays / 7;

			String reminderTime = null;

			// The overdue branches are tried first. An event 30 seconds past start has
			// elapsedMinutes 0 and still lands here, giving the overdue-minutes text with 0, not
			// the "now" text.
			if ((remainingTime < 0) && elapsedMinutes < 60) {
				reminderTime = String
						.format(context
								.getString(R.string.event_reminder_overdue_minutes),
								elapsedMinutes);
			} else if ((remainingTime < 0) && elapsedHours < 24) {

				if (elapsedHours == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_hour));
				} else {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_hours),
									elapsedHours);
				}

			} else if ((remainingTime < 0) && elapsedDays < 7) {

				if (elapsedDays == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_day));
				} else {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_days),
									elapsedDays);
				}
			} else if ((remainingTime < 0) && (elapsedWeeks > 0)) {
				if (elapsedWeeks == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_week));
				} else {
					reminderTime = String
							.format(context.getString(R.string.event_reminder_overdue_weeks), elapsedWeeks);
				}
				
			} else if (elapsedMinutes == 0) {
				reminderTime = context.getString(R.string.event_reminder_now);

			} else if (elapsedMinutes < 60) {

				if (elapsedMinutes == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_level_minute));

				} else {
					reminderTime = String
							.format(context.getString(R.string.event_level_minutes),
									elapsedMinutes);
				}
			} else if (elapsedHours < 24) {

				if (elapsedHours == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_level_hour));

				} else {
					reminderTime = String
							.format(context.getString(R.string.event_level_hours),
									elapsedHours);
				}
			} else if (elapsedDays < 7) {

				if (elapsedDays == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_level_day));

				} else {
					reminderTime = String
							.format(context.getString(R.string.event_level_days),
									elapsedDays);
				}
			} else {
				if (elapsedWeeks == 1) {
					reminderTime = String
							.format(context.getString(R.string.event_level_week));

				} else {
					reminderTime = String
							.format(context.getString(R.string.event_level_weeks), elapsedWeeks);
				}
			}
			// Every branch assigns reminderTime, so a line is always appended for timed events.
			Log.d("Remaing time", reminderTime);
			sb.append(reminderTime).append(delimiter);
		}
        
        if (!isEmptyOrBlank(alert.mLocation)) {
            sb.append(alert.mLocation);
        }
        // Sections are separated by a blank line, but only when something already precedes them,
        // so the message never starts with delimiters.
        if (!isEmptyOrBlank(alert.mDescription)) {
            if (sb.length() > 0) {
                sb.append(doubleDelimiter);
            }
            sb.append(alert.mDescription);
        }
        // The flag true returns the organizer and false returns the other attendees. Both lookups
        // run before the source check below.
        String organizer = CalendarAdapter.getAttendees(context, alert.mEventId, true);
        if (!isEmptyOrBlank(organizer)) {
            if (sb.length() > 0) {
                sb.append(doubleDelimiter);
            }
            sb.append(context.getString(R.string.event_level_organizer) + "\n" + organizer);
        }

        String participants = CalendarAdapter.getAttendees(context, alert.mEventId, false);
        if (!isEmptyOrBlank(participants)) {
            if (sb.length() > 0) {
                sb.append(doubleDelimiter);
            }
            sb.append(context.getString(R.string.event_level_participants) + "\n" + participants);
        }
        if (sb.length() > 0) {
            values.put("message", sb.toString());
        }

        values.put("personal", true);
        long sourceId = NotificationUtil.getSourceId(context, CalendarExtension.SOURCE_KEY_ALERTS);
        // The source id is checked last, after all provider queries. A null return tells each
        // caller to skip this alert.
        if (sourceId == -1) {
            Dbg.e("Failed to insert data");
            return null;
        }
        values.put("sourceId", sourceId);

        return values;
    }

    /**
     * Check for alerts that was added to event stream but is no longer existing
     * in calendar database.
     * 
     * @param context The Context.
     */
    public static void removeObsoleteAlerts(Context context) {
        // The alert list is fetched outside the try, so only the event-stream calls are guarded by
        // the EventStreamException handler.
        Collection<CalendarAlert> alerts = CalendarAdapter.getAlertList(context);
        try {
            List<String> existingIds = EventStreamAdapter.getFriendKeys(context,
                    CalendarExtension.SOURCE_KEY_ALERTS);

            for (CalendarAlert alert : alerts) {
                // After removing every current alert id, only keys whose alert no longer exists
                // remain. If the calendar has no alerts at all, every known event for this source
                // is deleted.
                existingIds.remove(Long.toString(alert.mId));
            }

            int nbrRemovedEvents = EventStreamAdapter.deleteEvents(context, existingIds);
            Dbg.v("Removed " + nbrRemovedEvents + " event(s).");
        } catch (EventStreamException e) {
            Dbg.e("Removed deleted alerts failed", e);
        }
    }

    /**
     * Refresh added events with new value from Calendar Provider.
     * 
     * @param context The Context.
     */
    public static void refreshKnownAlerts(Context context) {
        List<String> knownIds;
        try {
            knownIds = EventStreamAdapter.getFriendKeys(context,
                    CalendarExtension.SOURCE_KEY_ALERTS);
        } catch (EventStreamException e) {
            Dbg.e("Failed in refreshKnownAlerts");
            return;
        }

        // Only alerts already in the stream are re-read, so this refresh never adds new events.
        Cursor c = CalendarAdapter.getAlertByIds(context, knownIds);
        int count = 0;
        if (c != null) {
            try {
                while (c.moveToNext()) {

                    // Each row is rebuilt with the same getEventValues used for insertion, so
                    // refreshed text, such as the remaining-time line, reflects the current clock.
                    ContentValues eventValues = getEventValues(context, new CalendarAlert(c));
                    if (eventValues == null) {
                        continue;
                    }
                    int numberEvents = EventStreamAdapter.updateEvent(context, eventValues);
                    Dbg.d("alertId: " + eventValues.getAsString("friend_key"));
                    
                    count += numberEvents;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                // Because this is in the finally block, the count is logged even if an update
                // throws partway through.
                Dbg.v("Refreshed existing " + count + " event(s)");
            }
        }
    }

    /**
     * Dismiss CalendarAlerts states that was read in the event stream.
     * 
     * @param context The Context.
     */
    public static void updateCalendarAlertsWithReadEvents(Context context) {
        try {
            // These are the friend keys, as alert ids, of stream events the user marked read. They
            // are passed on to dismiss the matching CalendarAlerts rows.
            ArrayList<Long> friendKeys = EventStreamAdapter.getReadFriendKeys(context,
                    CalendarExtension.SOURCE_KEY_ALERTS);
            int numberOfDismissedEvents = CalendarAdapter.dismissAlerts(context, friendKeys);
            Dbg.v("Marked " + numberOfDismissedEvents + " alert(s) in CalendarAlerts as read.");
        } catch (EventStreamException e) {
            Dbg.e("Update CalendarAlerts failed", e);
        }
    }

    /**
     * Get Preference Key for a Calendar Id.
     * 
     * @param calendarId The Calendar Id.
     * 
     * @return The Preference Key.
     */
    public static String getPreferenceKey(long calendarId) {
        // One key is built per calendar, for example calendar 7 gives the prefix followed by "7".
        // The preference listener in CalendarService matches these keys by checking whether they
        // contain the prefix.
        return CalendarExtension.PREF_CALENDAR_VISIBLE + Long.toString(calendarId);
    }
}
