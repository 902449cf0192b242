/*
 * Shows who is calling for the number in CallAgent.incomming_Call_No. Answer or Decline stops the
 * ringing, sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ringcallvoip.R;
import com.selsafen.sip.CallAgent;

/** Shows an incoming call's caller with Answer and Decline, and returns the choice. */
public class IncomingCallActivity extends Activity {

    /**
     * Set to the newest instance in onCreate; onDestroy clears it only while it still points to
     * the instance being destroyed.
     */
    public static IncomingCallActivity incomingCallActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming);
        incomingCallActivity = this;
        String number = CallAgent.incomming_Call_No;
        // The name appears above the number unless the lookup gives null or "Unknown", in which
        // case only the number is shown.
        String name = MainActivity.getContactName(this, number);
        ((TextView) findViewById(R.id.caller)).setText(name == null || name.equals("Unknown") ? number : name + "\n" + number);
    }

    public void onAnswer(View view) {
        SettingsPreferenceActivity.getAudioControl().stopRinging();
        MainActivity.fromIncommingAct = "2";
        setResult(RESULT_OK);
        finish();
    }

    public void onDecline(View view) {
        SettingsPreferenceActivity.getAudioControl().stopRinging();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // A later instance may already have replaced the reference, and this check keeps that
        // newer one from being cleared.
        if (incomingCallActivity == this) {
            incomingCallActivity = null;
        }
        super.onDestroy();
    }
}
