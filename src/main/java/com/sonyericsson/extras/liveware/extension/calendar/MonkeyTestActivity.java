/*
 * Shows a screen with one large button that opens the calendar extension's preference activity by
 * its explicit component name. onCreate puts the button from createButton into a vertical layout,
 * and the button's click listener passes the relative activity name to startApp, which builds and
 * sends the intent.
 */
package com.sonyericsson.extras.liveware.extension.calendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MonkeyTestActivity extends Activity {

    /**
     * Serves as both the component's package and the prefix of its class name in startApp.
     */
    private static final String APP_PACKAGE = "com.sonyericsson.extras.liveware.extension.calendar";
    private static final String PREFERENCE_ACTIVITY = ".CalendarPreferenceActivity";
    
    /**
     * Used as both the window title and the button label.
     */
    private static final String BUTTON_TEXT = "CalendarPreferenceActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(BUTTON_TEXT);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(createButton(PREFERENCE_ACTIVITY, BUTTON_TEXT));

        setContentView(layout);
    }

    private View createButton(final String activityToStart, String buttonText) {
        Button result = new Button(this);
        result.setText(buttonText);
        // Text size is in density-independent pixels, so it looks the same across screen
        // densities.
        result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp(APP_PACKAGE, activityToStart);
            }
        });
        result.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // The height of 150 is in raw pixels, not dp, unlike the text size.
        result.setHeight(150);

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startApp(String appPackage, String activityName) {
        Intent intent = new Intent();
        // The class name is package plus relative name, giving the fully qualified
        // CalendarPreferenceActivity. The leading dot in PREFERENCE_ACTIVITY is required for
        // this.
        intent.setComponent(new ComponentName(appPackage, appPackage+activityName));

        // Throws ActivityNotFoundException if no activity matches the built component.
        startActivity(intent);
    }

}
