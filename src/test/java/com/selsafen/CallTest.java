/*
 * Drives whole calls through the dialer against the harness's switchStandIn, whose recorded SIP
 * requests, RTP packets and DTMF digits the tests inspect. A shadowed microphone fills every frame
 * with 1000. The call runs on background threads, so each test registers a dialer, acts on views,
 * then waits on broadcast status codes, view text or the switch's records. RTP payload bytes are
 * read back as u-law levels to see the effects of mute and the booster.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ringcallvoip.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class CallTest extends Harness {

    @Before
    public void microphone() {
        // Every AudioRecord read returns a full frame of 1000s, so each unmuted, unboosted payload
        // byte is linearToUlaw(1000) = 0xCE, level 49.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
    }

    private static void dial(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.dailedNumber)).setText(number);
        main.findViewById(R.id.phone_dial).performClick();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The status extra of every broadcast so far, in order, with -1 for intents without one; the
     * list grows over the whole test.
     */
    private static List<Integer> statuses() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(intent -> intent.getIntExtra("status", -1)).collect(Collectors.toList());
    }

    private static int drawable(MainActivity main, int id) {
        // The drawable resource the button was given, so icon swaps can be checked.
        return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The magnitude a u-law byte stands for grows with its low seven bits inverted. */
    private static int level(byte ulaw) {
        // Silence encodes as 0xFF, level 0, and 1000 encodes as 0xCE, level 49.
        return ~ulaw & 0x7F;
    }

    private byte lastSent() {
        // Waits until more than three packets have arrived after the snapshot, then returns byte
        // 80 of the newest, a payload byte past the 12-byte header. Calling it twice lets packets
        // encoded before a toggle drain first.
        List<byte[]> sent = switchStandIn.rtpReceived();
        int size = sent.size();
        waitUntil(() -> switchStandIn.rtpReceived().size() > size + 3);
        List<byte[]> now = switchStandIn.rtpReceived();
        return now.get(now.size() - 1)[80];
    }

    @Test
    public void dialPadEditsAtTheCursor() {
        MainActivity main = registeredDialer("1001", "secret1");
        EditText field = (EditText) main.findViewById(R.id.dailedNumber);
        for (int id : new int[]{R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four}) {
            main.findViewById(id).performClick();
        }
        assertEquals("1234", field.getText().toString());
        // The fourth tone played is type 4, for the fourth key pressed.
        assertEquals(4, ShadowToneGenerator.getPlayedTones().get(3).type());
        // Digits go in at the cursor, not at the end: with the cursor at 2, pressing 5 gives 12534
        // and moves the cursor to 3.
        field.setSelection(2);
        main.findViewById(R.id.num_five).performClick();
        assertEquals("12534", field.getText().toString());
        assertEquals(3, field.getSelectionStart());
        // A long press on zero inserts + at the cursor.
        main.findViewById(R.id.num_zero).performLongClick();
        assertEquals("125+34", field.getText().toString());
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("12534", field.getText().toString());
        // With a selection, delete removes the selected 25 and leaves the cursor at its start.
        field.setSelection(1, 3);
        main.findViewById(R.id.backDelete).performClick();
        assertEquals("134", field.getText().toString());
        assertEquals(1, field.getSelectionStart());
        main.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", field.getText().toString());
        // Seventeen presses leave 16 characters, so the field holds at most 16.
        for (int i = 0; i < 17; i++) {
            main.findViewById(R.id.num_hash).performClick();
        }
        assertEquals(16, field.getText().length());
    }

    @Test
    public void answeredCallConnectsCarriesAudioAndEndsWithBye() throws Exception {
        MainActivity main = registeredDialer("1001", "secret1");
        // On wifi the call holds a wifi lock. It, and the dialer's wake lock, go when they end.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A completed supplicant state makes the connection count as wifi.
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // wifiLock is a private static field of Helper, so it is read by reflection with a null
        // target.
        Field field = Helper.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        // Taken before dialling, so this is the wake lock the dialer already holds; it must be
        // released when the call ends.
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        dial(main, "5551000");
        assertEquals("Ann\n5551000", text(main, R.id.phno));
        waitForStatus(main, 2008);
        assertTrue(((WifiManager.WifiLock) field.get(null)).isHeld());
        assertEquals(Color.parseColor("green"), ((TextView) main.findViewById(R.id.statusMsg)).getCurrentTextColor());
        // Only codes above 2000 are kept, and the first four must be Calling, Trying, Ringing and
        // Connected, in that order.
        List<Integer> call = statuses().stream().filter(code -> code > 2000).collect(Collectors.toList());
        assertEquals(List.of(2001, 2009, 2011, 2008), call.subList(0, 4));
        // 2013 shows that GenericAudio received a far-end packet, and more than three packets at
        // the switch show that sending runs.
        waitUntil(() -> statuses().contains(2013) && switchStandIn.rtpReceived().size() > 3);
        // Advancing the main looper clock by 3 s moves the call timer to 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Robolectric tells a layout set after the first no window visibility; the window would.
        main.findViewById(R.id.callTimer).dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals("00:03", text(main, R.id.callTimer));
        // The hangup waits, as a slow worker thread would, while the dialer takes what is broadcast.
        synchronized (SipEngine.getInstance().getCallAgent()) {
            main.onCallEnd(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(() -> switchStandIn.requests().contains("BYE"));
        // After hangup the dial button is back, no call is active, status 200 returns, and both
        // the wifi lock and the screen lock are released.
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
        assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
        waitForStatus(main, 200);
        assertFalse(((WifiManager.WifiLock) field.get(null)).isHeld());
        assertFalse(screen.isHeld());
        // Destroying the dialer must release whatever wake lock was taken last.
        dialer.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failedCallsSayWhyAndReturnToTheDialer() {
        MainActivity main = registeredDialer("1001", "secret1");
        // Each number makes the switch end the call in a different way. The status text must name
        // the reason, and the dialer field must exist again before the next dial.
        String[][] cases = {{"5553000", "User Busy"}, {"5559999", "Not Reachable"}, {"5554000", "Call Failed"}};
        for (String[] c : cases) {
            dial(main, c[0]);
            TextView inCall = (TextView) main.findViewById(R.id.statusMsg);
            waitUntil(() -> inCall.getText().toString().equals(c[1]));
            assertNotNull(main.findViewById(R.id.dailedNumber));
        }
    }

    @Test
    public void noBalanceShowsTheLimitDialogAndPlacesNoCall() {
        // Account 1002 gets the call-limit dialog instead of a call: nothing is active and no ACK
        // ever reaches the switch, so no call was set up.
        MainActivity main = registeredDialer("1002", "secret2");
        dial(main, "5551000");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Call Limit Exceed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
        assertFalse(switchStandIn.requests().contains("ACK"));
    }

    @Test
    public void inCallControlsActOnTheCall() {
        MainActivity main = registeredDialer("1001", "secret1");
        dial(main, "5551000");
        waitForStatus(main, 2008);
        // The DTMF button toggles the keypad and its icon; keys pressed then go both to the DTMF
        // field and to the switch as digits.
        main.findViewById(R.id.show_dtmf).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
        assertEquals(R.drawable.keypadiconon, drawable(main, R.id.show_dtmf));
        main.findViewById(R.id.num_five).performClick();
        main.findViewById(R.id.num_hash).performClick();
        assertEquals("5#", text(main, R.id.dailedNumber_dtmf));
        waitUntil(() -> switchStandIn.digits().equals("5#"));
        main.findViewById(R.id.show_dtmf).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());

        // Unmuted frames carry level 49. After mute, the first lastSent drains frames encoded
        // before the toggle, and the second must read silence, level 0.
        assertTrue(level(lastSent()) > 0);
        main.findViewById(R.id.call_mute).performClick();
        assertTrue(GenericAudio.isMute);
        assertEquals(R.drawable.muted, drawable(main, R.id.call_mute));
        lastSent();
        assertEquals(0, level(lastSent()));
        main.findViewById(R.id.call_mute).performClick();
        lastSent();
        assertTrue(level(lastSent()) > 0);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // A call puts audio in communication mode. The speaker and bluetooth buttons switch
        // routing and icons, and a second bluetooth press turns SCO off again.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        main.findViewById(R.id.call_loud).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speakerloud, drawable(main, R.id.call_loud));
        main.findViewById(R.id.call_bluetooth).performClick();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(R.drawable.ic_bluetooth_on, drawable(main, R.id.call_bluetooth));
        main.findViewById(R.id.call_bluetooth).performClick();
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(R.drawable.ic_bluetooth, drawable(main, R.id.call_bluetooth));
    }

    @Test
    public void volumeBoosterChangesWhatIsSentAndPlayed() {
        AtomicInteger played = new AtomicInteger();
        // Reads the 41st 16-bit sample of each written buffer from bytes 80 and 81, low byte
        // first, the order GenericAudio writes, and keeps its magnitude.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                played.set(Math.abs((short) ((data[81] << 8) | (data[80] & 0xFF)))));
        MainActivity main = registeredDialer("1001", "secret1");
        dial(main, "5551000");
        waitForStatus(main, 2008);
        int plainSent = level(lastSent());
        int plainPlayed = played.get();
        main.onSettingsPad(main.findViewById(R.id.call_loud));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each checkbox must enable its seek bar. A programmatic setProgress is not a touch, so
        // onStopTrackingTouch, where the value is taken, is called by hand.
        for (int[] box : new int[][]{{R.id.checkbox_MicBooster, R.id.seek_volume}, {R.id.checkbox_SpkBooster, R.id.seek_spk_volume}}) {
            dialog.findViewById(box[0]).performClick();
            SeekBar seek = (SeekBar) dialog.findViewById(box[1]);
            assertTrue(seek.isEnabled());
            seek.setProgress(500);
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        }
        // Both settings are persisted: the mic flag as a boolean and the speaker level as the
        // string 500.
        assertTrue(prefs().getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false));
        assertEquals("500", prefs().getString(SettingsActivity.SPK_VOLUME, null));
        // Boosted sent frames must be louder than before, and played samples more than twice as
        // loud.
        lastSent();
        assertTrue(level(lastSent()) > plainSent);
        waitUntil(() -> played.get() > plainPlayed * 2);
        // Reopening the pad dialog must still show the speaker booster checked.
        main.onSettingsPad(null);
        main.onSettingsPad(main.findViewById(R.id.call_loud));
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_SpkBooster)).isChecked());
    }

    @Test
    public void callsAreLoggedWithCountsAndRedialFillsTheLastNumber() {
        MainActivity main = registeredDialer("1001", "secret1");
        for (int i = 0; i < 2; i++) {
            dial(main, "5553000");
            TextView inCall = (TextView) main.findViewById(R.id.statusMsg);
            waitUntil(() -> inCall.getText().toString().equals("User Busy"));
        }
        // Two busy calls to one number give a count of 2 for that contact.
        assertEquals(2, new CallLogHelper(main).checkContact("5553000", "1", "127.0.0.1"));
        long invites = switchStandIn.requests().stream().filter("INVITE"::equals).count();
        // Dialling with an empty field fills in the last number and sends no new INVITE.
        dial(main, "");
        assertEquals("5553000", text(main, R.id.dailedNumber));
        assertEquals(invites, switchStandIn.requests().stream().filter("INVITE"::equals).count());
    }

    @Test
    public void farEndHangupReturnsToTheIdleDialer() throws Exception {
        MainActivity main = registeredDialer("1001", "secret1");
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a proximity sensor present, the connected call registers the dialer as its
        // listener.
        shadowOf(sensors).addSensor(proximity);
        dial(main, "5551000");
        waitForStatus(main, 2008);
        assertTrue(shadowOf(sensors).hasListener(main));
        // After a reading of 5 from the sensor, the latest wake lock must not be held.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        TextView inCall = (TextView) main.findViewById(R.id.statusMsg);
        // A far-end hangup shows Call Ended, brings back the dial button and removes the sensor
        // listener.
        switchStandIn.hangup();
        waitUntil(() -> inCall.getText().toString().equals("Call Ended"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
        assertFalse(shadowOf(sensors).hasListener(main));
    }
}
