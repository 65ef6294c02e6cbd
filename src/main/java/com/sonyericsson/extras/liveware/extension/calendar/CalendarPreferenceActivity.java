/*
 * Builds a settings screen with one checkbox per phone calendar, stores the choices in the default
 * shared preferences, and offers a menu item that shows a license dialog. The preference listener
 * is registered in onCreate and unregistered in onDestroy, so it is active only while the activity
 * exists. While it is active, a change to a calendar-visibility key starts
 * CalendarBackgroundService with ACTION_SYNC_ALL_ALERTS, and that service brings the event stream
 * in line with the new selection.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.extras.liveware.extension.util.Dbg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Phone user interface. Shows general information about the Calendar
 * Extension.
 */
public class CalendarPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** Dialog constant for the Show License Dialog. */
    private static final int DIALOG_SHOW_LICENSE = 1;

    /**
     * Create preference activity with calendars.
     * 
     * @return PreferenceScreen
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // The screen is built in code rather than from XML, so its checkboxes list the calendars
        // that exist when the activity is created.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        root.setTitle(R.string.preferences_title);

        PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
        inlinePrefCat.setTitle(R.string.preferences_select_calendars);
        root.addPreference(inlinePrefCat);

        // If the list is empty, the category has no checkboxes and a toast explains why, but the
        // empty screen is still returned and shown.
        List<CalendarInfo> calendars = CalendarAdapter.getCalendars(this);
        if (calendars.size() > 0) {
            for (CalendarInfo calendarInfo : calendars) {
                CheckBoxPreference cb = new CheckBoxPreference(this);
                cb.setTitle(calendarInfo.getName());
                // Each key is derived from the calendar id, so every calendar keeps its own stored
                // flag; the default of true means a calendar with no stored value shows as
                // checked.
                cb.setKey(CalendarUtil.getPreferenceKey(calendarInfo.getId()));
                cb.setDefaultValue(true);
                inlinePrefCat.addPreference(cb);
            }
        } else {
            Toast.makeText(this, getString(R.string.preferences_no_calendars), Toast.LENGTH_LONG)
                    .show();
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(createPreferenceHierarchy());
        // This registration must stay paired with the unregister in onDestroy, or the preferences
        // would keep a reference to a destroyed activity and keep calling it.
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Only DIALOG_SHOW_LICENSE produces a dialog; any other id returns null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_LICENSE:
                dialog = createShowLicenseDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Create about menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preferences_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The license menu item goes through showDialog, which calls onCreateDialog with
            // DIALOG_SHOW_LICENSE.
            case R.id.oss_license_menu:
                showDialog(DIALOG_SHOW_LICENSE);
                break;

            default:
                // Any other item is passed to the superclass, and its result is returned
                // unchanged.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Creates the license dialog.
     * 
     * @return The new built dialog.
     */
    private Dialog createShowLicenseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button only cancels the dialog; it has no other effect.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.oss_license_dialog_content, null);
        TextView textView = (TextView)view.findViewById(R.id.license_text);
        textView.setText(getLicenseText());
        // Web URLs in the license text become clickable links.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        builder.setView(view);

        AlertDialog alert = builder.create();
        return alert;
    }

    /**
     * @return license text from the licensetext resource in res/raw.
     */
    private String getLicenseText() {
        BufferedReader reader = null;
        InputStream inputStream = null;
        // A newline is appended after every line because readLine strips line terminators. If an
        // IOException occurs, the text read so far is returned, which may be an empty string.
        StringBuffer buffer = new StringBuffer();
        try {
            inputStream = getResources().openRawResource(R.raw.licensetext);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line).append("\n");
                line = reader.readLine();
            }
        } catch (IOException e) {
            Dbg.e("Failed to read license text from resource file. ", e);
        } finally {
            // The reader and the stream are closed separately, and a failed close is ignored, so
            // the text already gathered is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return buffer.toString();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            final String key) {
        // The key is final so the runnable can capture it, and the work is posted with
        // runOnUiThread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Dbg.d("onSharedPreferenceChanged." + key);

                // Only non-null keys that contain PREF_CALENDAR_VISIBLE trigger a sync; changes to
                // other preferences are ignored.
                if (key != null && key.contains(CalendarExtension.PREF_CALENDAR_VISIBLE)) {
                    // Refresh all alerts in another thread as we might need to
                    // delete stuff
                    Intent intent = new Intent(
                            CalendarBackgroundService.ACTION_SYNC_ALL_ALERTS);
                    // The explicit class makes the intent reach this app's service, which does the
                    // sync on its own worker thread.
                    intent.setClass(CalendarPreferenceActivity.this,
                            CalendarBackgroundService.class);
                    startService(intent);
                }
            }
        };
        runOnUiThread(runnable);
    }
}
