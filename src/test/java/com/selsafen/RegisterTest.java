/*
 * Tests the dialer's registration with SwitchStandIn and what each outcome leads to. Success shows
 * the code-200 status and one notification, and a refusal keeps calls from being placed. Accounts
 * 1003 and 1004 send the dialer back to the login screen or to provisioning, and an unanswered
 * registration returns to login with Request_Timeout. The menu is covered too: a changed password
 * in settings registers again, sign out halts the engine, and exiting unregisters, clears the
 * notification, marks call log rows offline and kills the process.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ringcallvoip.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class RegisterTest extends Harness {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void confirm() {
        // Presses the positive button of the most recent alert dialog, whichever screen showed it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // The next activity is started asynchronously, so the helper waits for it before taking it
        // off the queue.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void dialerRegistersAndShowsANotification() {
        MainActivity main = loginToDialer("1001", "secret1");
        waitForStatus(main, 200);
        assertTrue(switchStandIn.isRegistered("1001"));
        // Registering must post exactly one notification.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void refusedRegistrationBlocksDialling() {
        MainActivity main = loginToDialer("1001", "wrong");
        waitForStatus(main, 403);
        // Each refusal message is put into the status line by hand, and pressing dial must do
        // nothing while any of them is shown.
        for (int code : new int[]{403, 1001, 2018}) {
            ((TextView) main.findViewById(R.id.statusMsg)).setText(SettingsPreferenceActivity.getMsg(code));
            ((EditText) main.findViewById(R.id.dailedNumber)).setText("5551000");
            main.findViewById(R.id.phone_dial).performClick();
            assertTrue(main.findViewById(R.id.dailedNumber) != null);
        }
        // No INVITE may reach the switch from any of the three attempts.
        assertFalse(switchStandIn.requests().contains("INVITE"));
    }

    @Test
    public void expiredAccountLeadsBackToLogin() {
        // AUTO_LOGIN is set to true first, so the test can see it cleared afterwards.
        prefs().edit().putBoolean(StartActivity.AUTO_LOGIN, true).commit();
        MainActivity main = loginToDialer("1003", "secret3");
        // For account 1003 the dialer shows an alert once the switch has answered.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please Contact Administrator", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(StartActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // getBoolean defaults to true here, so the assertion passes only if false was actually
        // stored.
        assertFalse(prefs().getBoolean(StartActivity.AUTO_LOGIN, true));
    }

    @Test
    public void movedAccountProvisionsAgain() {
        MainActivity main = loginToDialer("1004", "secret4");
        // For account 1004 the dialer restarts StartActivity with change_In_Server set.
        Intent restart = nextStarted(main);
        assertTrue(restart.getBooleanExtra("change_In_Server", false));
        // Counting before the restart leaves only the OPTIONS request sent by the new provisioning
        // in the difference.
        int optionsBefore = countOptions();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, restart).setup().get();
        // Moves the clock forward 700 ms so that the screen's delayed automatic login runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(optionsBefore + 1, countOptions());
    }

    private int countOptions() {
        return (int) switchStandIn.requests().stream().filter("OPTIONS"::equals).count();
    }

    @Test
    public void unansweredRegisterLeadsToLoginWithRequestTimeout() {
        StartActivity start = submitLogin("1234", "1001", "secret1");
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        // silent is set after the login but before the dialer is built, so only the dialer's own
        // requests go unanswered.
        switchStandIn.silent = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Intent restart = nextStarted(main);
        assertTrue(restart.getBooleanExtra("Request_Timeout", false));
    }

    @Test
    public void changedPasswordInSettingsRegistersAgain() {
        MainActivity main = loginToDialer("1001", "wrong");
        waitForStatus(main, 403);
        // The menu is built by hand, so an item can be fired with performIdentifierAction and its
        // visibility read.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());
        menu.performIdentifierAction(R.id.action_settings, 0);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsPreferenceActivity screen = Robolectric.buildActivity(SettingsPreferenceActivity.class, settings).setup().get();
        ((EditTextPreference) screen.findPreference(StartActivity.PREF_PASSWORD)).setText("secret1");
        screen.finish();
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        waitForStatus(main, 200);
        assertTrue(switchStandIn.isRegistered("1001"));
    }

    @Test
    public void signOutHaltsTheEngineAndOpensLogin() throws Exception {
        MainActivity main = loginToDialer("1001", "secret1");
        waitForStatus(main, 200);
        shadowOf(main).clickMenuItem(R.id.action_signout);
        confirm();
        // Signing out must clear remember-me, or the next launch would skip the login screen.
        assertFalse(prefs().getBoolean(StartActivity.AUTO_LOGIN, true));
        assertEquals(StartActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // runningEngine reads the field without creating an engine, so null here means sign out
        // removed the instance.
        assertNull(runningEngine());
    }

    @Test
    public void exitUnregistersAndEndsTheProcess() {
        MainActivity main = loginToDialer("1001", "secret1");
        waitForStatus(main, 200);
        // One call log row is inserted so that the exit can be seen marking it "offline".
        new CallLogHelper(main).insertContact("5551000", "1", "1", "Ann", "127.0.0.1", "00.00");
        main.onBackPressed();
        confirm();
        // ShadowProcess only records the kill, so the test process keeps running and can check the
        // results.
        waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(switchStandIn.isRegistered("1001"));
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        Cursor status = new CallLogHelper(main).getReadableDatabase().rawQuery("SELECT status FROM calllog", null);
        assertTrue(status.moveToFirst());
        assertEquals("offline", status.getString(0));
        status.close();
    }
}
