/*
 * Base class for Robolectric tests of the dialer app. Before each test it starts SwitchStandIn,
 * registers FakeContacts under the contacts authority and grants the contacts, audio and
 * phone-state permissions. After each test it halts any running SipEngine, clears the static
 * registration flag and stops the switch. Helpers fill the login screen or store a complete login
 * in shared preferences, then poll the main looper until the app's asynchronous work shows in a
 * view. registeredDialer also keeps the dialer's controller, which subclasses use to pause and
 * resume it.
 */
package com.selsafen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.ringcallvoip.R;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import switchstub.SwitchStandIn;

/** Starts the switch stand-in for each test and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    /**
     * A new one is started for every test; subclasses use it to place calls and to inspect the
     * requests and responses it received.
     */
    protected SwitchStandIn switchStandIn;
    /**
     * Assigned only by registeredDialer, so it stays null in tests that build MainActivity another
     * way.
     */
    protected ActivityController<MainActivity> dialer;

    @Before
    public void startSwitch() throws Exception {
        switchStandIn = SwitchStandIn.start();
        // The new provider instance runs onCreate, which empties the cursor list left over from
        // the previous test.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopAll() throws Exception {
        // The finally block runs the flag reset and the switch stop even when halting the engine
        // throws, so the next test inherits neither a registered state nor a running switch.
        try {
            haltEngine();
        } finally {
            RegisterAgent.registrationStatus = false;
            switchStandIn.stop();
        }
    }

    /** The engine getInstance() would give, or null when none runs; none is made to find out. */
    public static SipEngine runningEngine() throws Exception {
        // Reflection reaches the private static field directly; if that field in SipEngine is
        // renamed, this throws NoSuchFieldException.
        Field instance = SipEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return (SipEngine) instance.get(null);
    }

    public static void haltEngine() throws Exception {
        if (runningEngine() != null) {
            runningEngine().halt();
        }
    }

    /** Runs the main looper until the condition holds; fails after 45 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Idling runs the tasks already posted to the main looper so that views update; the 10
            // ms sleep then lets other threads run and post their results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the login screen and presses its button. */
    protected static StartActivity submitLogin(String opcode, String user, String password) {
        // A new screen is built on every call, so any values it prefills from storage are
        // overwritten by the four fields typed here.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        type(start, R.id.opTxt, opcode);
        type(start, R.id.dispName, "Tester");
        type(start, R.id.username, user);
        type(start, R.id.password, password);
        start.findViewById(R.id.opButton).performClick();
        return start;
    }

    /** Logs in and opens the dialer the login screen starts. */
    protected static MainActivity loginToDialer(String user, String password) {
        StartActivity start = submitLogin("1234", user, password);
        // Login finishes asynchronously. Peeking leaves the intent queued, so the next line can
        // still take it.
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        // The dialer is built from the exact intent the login screen started, so any extras it
        // carries reach MainActivity.
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** A dialer for a stored login, registered with the switch. */
    protected MainActivity registeredDialer(String user, String password) {
        // commit() writes synchronously, so the activities built next already read these values.
        prefs().edit().putString(StartActivity.OPCODE, "1234").putString(StartActivity.PREF_DISP_NAME, "Tester")
                .putString(StartActivity.PREF_USERNAME, user).putString(StartActivity.PREF_PASSWORD, password)
                .putString(StartActivity.PREF_HOST, "127.0.0.1").putString(StartActivity.PREF_PORT, "15060")
                .putString(StartActivity.OUTBOUND_HOST, "127.0.0.1").putString(StartActivity.OUTBOUND_PORT, "15060")
                .putString(StartActivity.BALANCEURL, "http://127.0.0.1:18080/balance").commit();
        // The login screen is set up once with the stored values before the dialer is built; only
        // the dialer's controller is kept.
        Robolectric.buildActivity(StartActivity.class).setup();
        dialer = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = dialer.get();
        // Returns only after the status line shows the message for code 200, which these tests
        // take to mean the dialer is registered.
        waitForStatus(main, 200);
        return main;
    }

    protected static String status(Activity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.statusMsg)).getText().toString();
    }

    protected static void waitForStatus(Activity activity, int code) {
        // Compares against the text that getMsg maps the code to, so the check follows any change
        // to those messages.
        waitUntil(() -> status(activity).equals(SettingsPreferenceActivity.getMsg(code)));
    }
}
