/*
 * Drives the login screen against SwitchStandIn. A good login stores the server settings and
 * credentials and an opcodes row, then starts MainActivity. Missing fields, no network, an unknown
 * opcode, a silent switch and withheld permissions each stop before the dialer, with a given
 * message or no request at all. Further tests cover what the next launch does with and without
 * remember-me, StartActivityWrapper hiding the opcode field yet storing 1234, logging in again on
 * a server change, and the permission callback carrying the login on.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ringcallvoip.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.StartActivityWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends Harness {

    @Test
    public void loginProvisionsAndOpensTheDialer() {
        MainActivity main = loginToDialer("1001", "secret1");
        // None of these values were typed in; the login stored them from the switch's answer for
        // opcode 1234.
        assertEquals("127.0.0.1", prefs().getString(StartActivity.PREF_HOST, null));
        assertEquals("15060", prefs().getString(StartActivity.PREF_PORT, null));
        assertEquals("127.0.0.1", prefs().getString(StartActivity.OUTBOUND_HOST, null));
        assertEquals("15060", prefs().getString(StartActivity.OUTBOUND_PORT, null));
        assertEquals("http://127.0.0.1:18080/balance", prefs().getString(StartActivity.BALANCEURL, null));
        assertEquals("1234", prefs().getString(StartActivity.OPCODE, null));
        assertEquals("1001", prefs().getString(StartActivity.PREF_USERNAME, null));
        assertEquals("secret1", prefs().getString(StartActivity.PREF_PASSWORD, null));
        // The header is a Button inside the action bar's custom view, not a title.
        Button header = (Button) main.getActionBar().getCustomView().findViewById(R.id.logo1);
        assertEquals("RingCall", header.getText().toString());
        // The footer must show whatever the login stored under FOOTER_TEXT, so the expected text
        // is read back from preferences rather than fixed.
        assertEquals(prefs().getString(StartActivity.FOOTER_TEXT, null),
                ((android.widget.TextView) main.findViewById(R.id.footer_txt)).getText().toString());
        CallLogHelper helper = new CallLogHelper(main);
        // The login also records the opcode and user in the opcodes table of the app's database.
        Cursor logins = helper.getReadableDatabase().rawQuery("SELECT opcode, user FROM opcodes", null);
        assertTrue(logins.moveToFirst());
        assertEquals("1234", logins.getString(0));
        assertEquals("1001", logins.getString(1));
        logins.close();
        helper.close();
    }

    @Test
    public void missingFieldsShowTheirInfoDialogAndSendNothing() {
        // Each case leaves one field empty. An empty user or password both give the credentials
        // message, while an empty opcode gets its own message.
        String[][] cases = {{"1234", "", "secret1", "Please enter credentials !"},
                {"1234", "1001", "", "Please enter credentials !"},
                {"", "1001", "secret1", "Please enter opcode !"}};
        for (String[] c : cases) {
            // submitLogin always types a display name, so none of these cases reaches the
            // display-name check.
            submitLogin(c[0], c[1], c[2]);
            assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // A fresh screen with the display name left untyped; no earlier login in this test has
        // stored one.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        type(start, R.id.opTxt, "1234");
        type(start, R.id.username, "1001");
        type(start, R.id.password, "secret1");
        start.submit(null);
        assertEquals("Please enter display Name !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Info", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No validation failure may send anything to the switch.
        assertTrue(switchStandIn.requests().isEmpty());
    }

    @Test
    public void noNetworkSaysSoAndSendsNothing() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the connectivity check fails before any request is sent.
        shadowOf(manager).setActiveNetworkInfo(null);
        submitLogin("1234", "1001", "secret1");
        assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(switchStandIn.requests().isEmpty());
    }

    @Test
    public void unknownOpcodeIsRefused() {
        // 9999 is an opcode the switch does not recognise, so the screen must stay open with no
        // dialer started.
        StartActivity start = submitLogin("9999", "1001", "secret1");
        waitUntil(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void silentSwitchTimesOut() {
        // silent stops the switch from answering, so the login request runs until it times out.
        switchStandIn.silent = true;
        submitLogin("1234", "1001", "secret1");
        waitUntil(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog shown during the request must be closed once the timeout has been
        // reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rememberMeSkipsTheLoginScreenNextTime() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((CheckBox) start.findViewById(R.id.autologin)).setChecked(true);
        type(start, R.id.opTxt, "1234");
        type(start, R.id.dispName, "Tester");
        type(start, R.id.username, "1001");
        type(start, R.id.password, "secret1");
        start.findViewById(R.id.opButton).performClick();
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);

        // With remember-me stored, the second launch finishes itself and starts MainActivity
        // without showing the form.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutRememberMeTheStoredValuesAreFilledIn() {
        StartActivity start = submitLogin("1234", "1001", "secret1");
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);

        // Without remember-me the screen stays open, with the stored values filled in.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertFalse(again.isFinishing());
        assertEquals("1234", ((EditText) again.findViewById(R.id.opTxt)).getText().toString());
        assertEquals("1001", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("Tester", ((EditText) again.findViewById(R.id.dispName)).getText().toString());
        EditText password = (EditText) again.findViewById(R.id.password);
        assertEquals("secret1", password.getText().toString());
        ((CheckBox) again.findViewById(R.id.showpassword)).setChecked(true);
        // Checking "show password" leaves only the password variation, without TYPE_CLASS_TEXT;
        // unchecking sets class text plus the password variation again.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        ((CheckBox) again.findViewById(R.id.showpassword)).setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void brandedLoginUsesTheManifestOperator() {
        // The wrapper hides the opcode field, yet a login through it still stores 1234 as the
        // opcode.
        StartActivityWrapper start = Robolectric.buildActivity(StartActivityWrapper.class).setup().get();
        assertEquals(View.GONE, start.findViewById(R.id.opTxt).getVisibility());
        type(start, R.id.dispName, "Tester");
        type(start, R.id.username, "1001");
        type(start, R.id.password, "secret1");
        start.findViewById(R.id.opButton).performClick();
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals("1234", prefs().getString(StartActivity.OPCODE, null));
    }

    @Test
    public void serverChangeLogsInAgainByItself() {
        prefs().edit().putString(StartActivity.OPCODE, "1234").putString(StartActivity.PREF_DISP_NAME, "Tester")
                .putString(StartActivity.PREF_USERNAME, "1001").putString(StartActivity.PREF_PASSWORD, "secret1").commit();
        // The change_In_Server extra makes the screen log in again from the stored values without
        // a click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("change_In_Server", true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // Moves the looper clock forward 700 ms so that delayed work posted during setup runs; the
        // idle() calls in waitUntil do not advance the clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertTrue(switchStandIn.requests().contains("OPTIONS"));
    }

    @Test
    public void grantingPermissionsCarriesTheLoginOn() {
        // Denying the three permissions granted in Harness makes submitting ask for them instead
        // of contacting the switch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        StartActivity start = submitLogin("1234", "1001", "secret1");
        assertTrue(switchStandIn.requests().isEmpty());
        // The test grants exactly the permissions the screen asked for, then reports all of them
        // granted to its callback.
        String[] permissions = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Clears anything already queued, so the check below sees only the activity started from
        // the callback.
        shadowOf(start).clearNextStartedActivities();
        // The callback is invoked directly with the request code and the all-granted results, as
        // the framework would after the user answers.
        start.onRequestPermissionsResult(106, permissions, granted);
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
