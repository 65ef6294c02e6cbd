package com.sonyericsson.extras.liveware.extension.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

/**
 * Small receiver that starts a service to process incoming intents.
 * Alert fired, delete obsoleted events and time zone changed intents are
 * handled by CalendarBackgroundService, everything else by CalendarService.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    /**
     * The log tag is set on construction, before onReceive logs anything.
     */
    public ExtensionReceiver() {
        Dbg.setLogTag(CalendarExtension.TAG);
    }

    /**
     * Starts CalendarBackgroundService or CalendarService to process the
     * intent, depending on its action.
     * 
     * @param context the context this is running in.
     * @param intent the intent to receive and pass on to extension service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Dbg.d("onReceive: " + intent.getAction());
        
        // Alert fired, obsoleted-event cleanup and time zone changes go to
        // CalendarBackgroundService, and every other action goes to CalendarService. The same
        // intent, with its action and extras, is forwarded with only its component changed.
        if (CalendarBackgroundService.ACTION_ALERT_FIRED.equals(intent.getAction())
                || CalendarBackgroundService.ACTION_DELETE_OBSOLETED_EVENTS
                        .equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            intent.setClass(context, CalendarBackgroundService.class);
        } else {
            intent.setClass(context, CalendarService.class);
        }
        context.startService(intent);
    }

}
