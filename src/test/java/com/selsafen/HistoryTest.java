/*
 * Checks call history, contact picking, balance display and CDR rows against a registered dialer.
 * Calls are placed with the dial button, and each test waits on the status line for the switch's
 * outcome. The history and picker screens are driven by taking the intent the dialer started for a
 * result, building that activity and handing its result back with receiveResult. Several tests end
 * by asserting that FakeContacts saw every cursor closed.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ringcallvoip.R;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.ui2.adapter.CDRAdapter;
import com.selsafen.ui2.pojo.CDRListPojo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class HistoryTest extends Harness {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits on the status text rather than a timer, so the next call is placed only after this one
     * has ended with the given outcome.
     */
    private static void callAndWait(MainActivity main, String number, String outcome) {
        ((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
        main.findViewById(R.id.phone_dial).performClick();
        TextView inCall = (TextView) main.findViewById(R.id.statusMsg);
        waitUntil(() -> inCall.getText().toString().equals(outcome));
    }

    @Test
    public void historyListsCallsNewestFirstAndReturnsTheTappedNumber() {
        MainActivity main = registeredDialer("1001", "secret1");
        // Two calls to the same number followed by one call to another number must collapse into
        // two history rows.
        callAndWait(main, "5553000", "User Busy");
        callAndWait(main, "5553000", "User Busy");
        callAndWait(main, "5554000", "Call Failed");
        main.onCallHistoryClick(null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ListCallLogs history = Robolectric.buildActivity(ListCallLogs.class, request.intent).setup().get();
        ListAdapter rows = history.getListAdapter();
        // Three calls give two rows: the repeated number is grouped, and its count appears in the
        // name as "(2)".
        assertEquals(2, rows.getCount());
        View newest = rows.getView(0, null, history.getListView());
        assertEquals("5554000", text(newest, R.id.number));
        // FakeContacts names only 5551000, so this number has no contact and the row falls back to
        // "Unknown".
        assertEquals("Unknown", text(newest, R.id.name));
        View older = rows.getView(1, null, history.getListView());
        assertEquals("Unknown(2)", text(older, R.id.name));
        // A row without a contact still gets a generated bitmap, sized to the letter_tile_size
        // dimension in both width and height.
        Bitmap tile = ((BitmapDrawable) ((ImageView) older.findViewById(R.id.logo)).getDrawable()).getBitmap();
        int size = main.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        assertEquals(size, tile.getWidth());
        assertEquals(size, tile.getHeight());
        // Tapping the older row must finish the history screen with RESULT_OK and that row's
        // number.
        history.getListView().performItemClick(older, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        // Robolectric does not carry a result back to the calling activity by itself, so it is
        // handed to the dialer here by hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals("5553000", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
        // Grouping and naming the rows must not leave any contact cursor open.
        assertTrue(FakeContacts.allClosed());
    }

    @Test
    public void pickedContactNumberIsDialledWithoutPunctuation() {
        MainActivity main = registeredDialer("1001", "secret1");
        main.onContactClick(null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // FakeContacts answers any contact query with id 7. The phone query then returns "(012)
        // 345-678", which must reach the dial field as "012345678", with the brackets, spaces and
        // dash removed.
        Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals("012345678", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
    }

    @Test
    public void balanceIsShownAfterLoginAndAfterACall() {
        // This account's key holds a "+", which the form body must carry encoded.
        MainActivity main = registeredDialer("1006", "secret~6");
        // The balance is fetched after registration from the stored BALANCEURL, so the test polls
        // until the formatted amount appears.
        waitUntil(() -> "$ 7.25".equals(((TextView) main.findViewById(R.id.balance)).getText().toString()));
        callAndWait(main, "5553000", "User Busy");
        TextView balance = (TextView) main.findViewById(R.id.balance);
        // The balance is fetched again after the call ends, and the field must settle on the
        // amount the switch reports.
        waitUntil(() -> "$ 7.25".equals(balance.getText().toString()));
    }

    @Test
    public void refusedBalanceShowsTheBareSign() {
        // Only the opcode, user, a wrong password and the balance URL are stored, and the dialer
        // is built directly, without the login screen.
        prefs().edit().putString(StartActivity.OPCODE, "1234").putString(StartActivity.PREF_USERNAME, "1001")
                .putString(StartActivity.PREF_PASSWORD, "wrong")
                .putString(StartActivity.BALANCEURL, "http://127.0.0.1:18080/balance").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView balance = (TextView) main.findViewById(R.id.balance);
        // "$:" is the label with no amount after it, the text expected when the balance request is
        // refused.
        waitUntil(() -> "$:".equals(balance.getText().toString()));
    }

    @Test
    public void cdrRowsShowNameNumberAndDuration() {
        ArrayList<CDRListPojo> cdrs = new ArrayList<>();
        // Durations are seconds held as strings: 3725 s is 1 h 2 min 5 s, shown as "01:02:05",
        // while 59 s shows as "00:00:59".
        cdrs.add(new CDRListPojo("Ann", "5551000", "3725", "0.40"));
        cdrs.add(new CDRListPojo("Bob", "5552000", "59", "0.05"));
        // The adapter is built directly on the application context, with no activity, and getView
        // gets no parent view.
        CDRAdapter adapter = new CDRAdapter(RuntimeEnvironment.getApplication(), cdrs);
        View first = adapter.getView(0, null, null);
        assertEquals("Ann", text(first, R.id.name));
        assertEquals("5551000", text(first, R.id.number));
        assertEquals("01:02:05", text(first, R.id.call_sec));
        // Even rows built outside any activity must have a contact logo drawable.
        assertNotNull(((ImageView) first.findViewById(R.id.contact_logo)).getDrawable());
        assertEquals("00:00:59", text(adapter.getView(1, null, null), R.id.call_sec));
        // Any contact query made while building these rows must have closed its cursor.
        assertTrue(FakeContacts.allClosed());
    }
}
