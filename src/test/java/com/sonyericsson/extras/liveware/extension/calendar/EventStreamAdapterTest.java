/*
 * Calls EventStreamAdapter with no event stream provider behind it and checks each failure result.
 * A friend key lookup throws with the query failure message and a null context throws. The list,
 * lookup, bulk insert and update calls give empty, false or zero instead of throwing.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EventStreamAdapter's error paths, without the host application's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class EventStreamAdapterTest {

    @Test
    public void failuresThrowOrGiveEmptyResults() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            EventStreamAdapter.getFriendKey(app, 1);
            fail("no event stream");
        } catch (EventStreamException e) {
            assertEquals("Failed to query eventstream", e.getMessage());
        }
        try {
            EventStreamAdapter.getReadFriendKeys(null, CalendarExtension.SOURCE_KEY_ALERTS);
            fail("no context");
        } catch (EventStreamException e) {
            assertEquals("Context null", e.getMessage());
        }
        // Unlike getFriendKey, getFriendKeys must not throw here, so any EventStreamException
        // fails the test.
        try {
            assertTrue(EventStreamAdapter.getFriendKeys(app, CalendarExtension.SOURCE_KEY_ALERTS)
                    .isEmpty());
        } catch (EventStreamException e) {
            fail("an unknown source has no events");
        }
        assertFalse(EventStreamAdapter.hasEventWithFriendKey(app, "1"));
        // A null context with an empty array still returns zero rather than throwing.
        assertEquals(0, EventStreamAdapter.bulkInsertEvents(null, new ContentValues[0]));
        assertEquals(0, EventStreamAdapter.updateEvent(app, new ContentValues()));
    }
}
