/*
 * Robolectric checks on the two screens: the launcher form must show its five input and button
 * views, and the dialer must build its keypad and status views and show the footer text stored in
 * the default preferences.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ringcallvoip.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends Harness {

    @Test
    public void loginScreenShowsItsFields() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // findViewById gives null for an id missing from the layout, so an absent view fails here
        // with a NullPointerException rather than an assertion failure.
        for (int id : new int[]{R.id.opTxt, R.id.dispName, R.id.username, R.id.password, R.id.opButton}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void dialerShowsPadStatusAndFooter() {
        // MainActivity is set up only at the next statement, so these values must already be
        // stored; commit writes them synchronously, whereas apply would not.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StartActivity.OPCODE, "1234").putString(StartActivity.FOOTER_TEXT, "Hello")
                .putString(StartActivity.PREF_USERNAME, "1001").putString(StartActivity.PREF_HOST, "127.0.0.1")
                .putString(StartActivity.PREF_PORT, "15060").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.num_five));
        assertNotNull(activity.findViewById(R.id.statusMsg));
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.footer_txt)).getText().toString());
    }
}
