/*
 * Tests calls arriving at a registered dialer. SwitchStandIn calls user 1001 from 5551000, the
 * dialer starts IncomingCallActivity for a result and the vibrator runs; the test then answers,
 * declines or has the caller cancel. Afterwards it checks the SIP responses the switch received
 * and the call agent's state. ring and answer play the Android side by hand: the dialer is paused
 * while the incoming screen is in front, and the screen's result is passed back before the dialer
 * resumes.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.ringcallvoip.R;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class IncomingTest extends Harness {

    /**
     * Ringing is judged only by the shadow vibrator, so this is true exactly while the vibrator
     * runs.
     */
    private static boolean ringing() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(vibrator).isVibrating();
    }

    /** The caller rings the dialer, whose incoming screen opens once for the call. */
    private ActivityController<IncomingCallActivity> ring(MainActivity main, ShadowActivity.IntentForResult[] request)
            throws Exception {
        switchStandIn.call("5551000", "1001");
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // request[0] is an out-parameter: it keeps the started intent so that answer can later
        // deliver the screen's result against it.
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(IncomingCallActivity.class.getName(), request[0].intent.getComponent().getClassName());
        assertTrue(ringing());
        // The dialer is paused before the incoming screen is set up, the order Android follows
        // when a new activity comes to the front.
        dialer.pause();
        return Robolectric.buildActivity(IncomingCallActivity.class, request[0].intent).setup();
    }

    private void answer(IncomingCallActivity incoming, ShadowActivity.IntentForResult request, boolean accept) {
        if (accept) {
            incoming.onAnswer(null);
        } else {
            incoming.onDecline(null);
        }
        assertFalse(ringing());
        // The result code and intent are whatever onAnswer or onDecline set on the incoming
        // screen.
        shadowOf(dialer.get()).receiveResult(request.intent, shadowOf(incoming).getResultCode(), shadowOf(incoming).getResultIntent());
        // The dialer resumes only after it has received the result, the order in which Android
        // delivers onActivityResult and onResume.
        dialer.resume();
    }

    @Test
    public void answeredCallConnectsAndEndsWithBye() throws Exception {
        MainActivity main = registeredDialer("1001", "secret1");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IncomingCallActivity incoming = ring(main, request).get();
        // The caller line shows the contact name FakeContacts gives for 5551000 and the number,
        // separated by a newline.
        assertEquals("Ann\n5551000", ((TextView) incoming.findViewById(R.id.caller)).getText().toString());
        answer(incoming, request[0], true);
        // A 200 among the switch's responses shows that the answer reached the switch.
        waitUntil(() -> switchStandIn.responses().contains(200));
        assertEquals("5551000", ((TextView) main.findViewById(R.id.dailedNumber)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_end).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
        // More than three RTP packets show that media is flowing before the call is hung up.
        waitUntil(() -> switchStandIn.rtpReceived().size() > 3);
        main.findViewById(R.id.phone_end).performClick();
        waitUntil(() -> switchStandIn.requests().contains("BYE"));
        assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
    }

    @Test
    public void declinedCallIsRefusedWith603() throws Exception {
        MainActivity main = registeredDialer("1001", "secret1");
        // A finished call registers the dialer's receiver again, so each status arrives twice.
        ((TextView) main.findViewById(R.id.dailedNumber)).setText("5553000");
        main.findViewById(R.id.phone_dial).performClick();
        TextView inCall = (TextView) main.findViewById(R.id.statusMsg);
        // A finished busy call comes first, so the incoming call arrives after the receiver has
        // been registered a second time.
        waitUntil(() -> inCall.getText().toString().equals("User Busy"));
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IncomingCallActivity incoming = ring(main, request).get();
        // Idling delivers any duplicate broadcast, and no second incoming screen may have been
        // started for the same call.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        answer(incoming, request[0], false);
        // 603 is the SIP Decline response.
        waitUntil(() -> switchStandIn.responses().contains(603));
        // After declining, the dial button is visible again and no call is active.
        assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
        assertFalse(SipEngine.getInstance().getCallAgent().isActiveCall());
    }

    @Test
    public void callerGivingUpStopsTheRingingAndClosesTheScreen() throws Exception {
        MainActivity main = registeredDialer("1001", "secret1");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        IncomingCallActivity incoming = ring(main, request).get();
        // The caller gives up while the phone is ringing. The dialer must close the screen itself
        // and answer with 487, SIP's Request Terminated.
        switchStandIn.cancel();
        waitUntil(incoming::isFinishing);
        assertFalse(ringing());
        assertTrue(switchStandIn.responses().contains(487));
    }
}
