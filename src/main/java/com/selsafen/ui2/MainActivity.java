/*
 * Runs the dialer and in-call screen of a SIP client. It builds the number pad, places calls
 * through the call agent of the SipEngine singleton, and swaps between the dial layout and the
 * in-call layout. A broadcast receiver registered in onCreate takes integer status codes, shows
 * the matching message and, depending on the code, ends the call, starts the call timer, opens the
 * incoming-call screen or signs out. Results from the contact picker, call history, incoming-call
 * and settings activities come back through onActivityResult and either fill the number field or
 * accept or reject the ringing call. The static fields mainActivity and mContext publish the
 * latest instance and the application context, and the exit paths sign out, halt the engine, stop
 * the service and finish, most of them on background threads after a fixed sleep.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ringcallvoip.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.CallAgent;
import com.selsafen.sip.RegisterAgent;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;
import com.selsafen.utils.keyguard.CallProximityManager;
import com.selsafen.utils.keyguard.KeyguardWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Both interfaces are implemented here. onSensorChanged drives the wake lock from proximity
 * readings, and of the ProximityDirector callbacks, onProximityTrackingChanged does nothing and
 * shouldActivateProximity returns false.
 */
public class MainActivity extends Activity implements SensorEventListener, CallProximityManager.ProximityDirector {
    /**
     * Plays the local key tones in displayKey. onCreate releases the old generator and creates a
     * new one each time it runs, including when onCallEnd calls it again.
     */
    ToneGenerator toneGenerator = null;
    /**
     * Set in onCreate to the most recent instance. GetBalance writes its result into this
     * instance's balance view, and the permission helper calls receive it as their activity.
     */
    public static MainActivity mainActivity;
    MainActivity activity = null;
    private static final String TAG = "MainActivity";
    /**
     * The application context, set in onCreate. The proximity service helper and the permission
     * checks use it, so they do not depend on any one activity's lifetime.
     */
    public static Context mContext;
    public static boolean isConnected = false;
    public static int RESULT_ACCEPT = 1;
    public static int RESULT_REJECT = 2;
    TextView balanceView;
    /**
     * These are keys into the default SharedPreferences. onCreate reads several of them, and every
     * sign-out path shown writes AUTO_LOGIN as false.
     */
    public static String PREF_SEMIPLATINUM = "semiplatinum";
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String PREF_PORT = "userName_port";
    public static String SWITCH_TYPE = "switch_type";
    public static String PREF_HOST = "user_host";
    public static String AUTO_LOGIN = "user_autologin";
    public static String OPTIMIZATION = "optimization";
    public static String FOOTER_TEXT = "footer_text";
    public static String PREF_BGCOLOR = "bgColor";
    public static String BALANCEURL = "balance_url";
    public static String HEADER_TEXT = "header_text";
    public static String PREF_SETTINGS = "settings";
    public static String Mic_Volume_Boost = "mic_vol_boost";

    /**
     * Request codes that onActivityResult uses to tell its callers apart. They must stay distinct,
     * because its branches are chosen by comparing these values alone.
     */
    int contactPickRequest = 1;
    int numberPickRequest = 5;
    int historyRequest = 4;
    int incomingCallRequest = 2;
    int settingsRequest = 3;

    /**
     * Server host read from preferences in onCreate. onCallClick stores it with each dialled
     * number in the call log.
     */
    String host;
    /**
     * The volume stream in effect when onCreate started. onCallEnd and the exit paths hand it back
     * to setVolumeControlStream after a call has switched to the voice-call stream.
     */
    int savedVolumeStream;
    /**
     * selectionStart, selectionEnd and currentText are a snapshot of the number field. The
     * backspace listener takes the snapshot just before backPressed reads it, and displayKey also
     * moves selectionStart after an insert.
     */
    int selectionStart;
    int selectionEnd;
    String currentText;
    boolean autoLogin = false;
    boolean bluetoothOn = false;
    boolean muted = false;
    boolean speakerphoneOn = false;
    /**
     * exiting and timingOut let only one showExit or timeout run, however many times the status
     * 2018 or 2019 arrives. Each flag is cleared by its method once the background work reaches
     * the point of finishing.
     */
    boolean exiting = false;
    boolean timingOut = false;
    SharedPreferences preferences = null;
    Dialog volumeDialog = null;
    ImageView photoView = null;
    boolean semiPlatinumEnabled = false;
    ProgressDialog progressDialog = null;
    AudioManager audioManager = null;
    Intent commandIntent = null;
    Intent serviceIntent = null;
    private KeyguardWrapper keyguardManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    boolean settingsEnabled = false;
    /**
     * onResume treats the value "2" as a call answered on another screen and switches this screen
     * to the in-call view. It then always resets the value to "1", so the switch happens once.
     */
    public static String fromIncommingAct = "1";
    String phoneNumber;

    /*Views*/
    Chronometer callTimer;
    TextView statusView;
    EditText numberField;
    TableRow beforeDialRow;
    TableRow afterDialRow;
    TextView footerView;
    TextView footerTextView;
    TableLayout dtmfLayout;
    public static String OPCODE = "opcode";

    String headerText = null;
    String balanceUrl = null;
    CallLogHelper callLogHelper;

    final CharSequence opt[] = {"No Optimzation", "Optimization 1", "Optimization 2"};

    /**
     * Set when onCallClick dials and cleared in onCallEnd. It decides whether displayKey edits the
     * number field or sends DTMF, and it makes onOptionsItemSelected ignore every menu item during
     * a call.
     */
    boolean inCall = false;

    CallProximityManager proximityManager = null;
    /**
     * FULL_WAKE_LOCK keeps the screen fully lit while the lock is held. Both onCreate and
     * onSensorChanged use these flags.
     */
    int wakeLockFlags = (PowerManager.FULL_WAKE_LOCK);
    /**
     * Tracks whether the in-call DTMF pad is shown. showKeypadClick flips it and picks the slide
     * direction from it.
     */
    boolean keypadVisible = false;

    /**
     * Registered in onCreate for the MAIN_ACTIVITY_BRECEIVER action and unregistered in onDestroy.
     * It runs on the main thread, so it can change views directly.
     */
    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without a "status" extra reads as -1 and is ignored entirely. Any other
            // code first has its message shown, then its own action runs.
            if (intent.getIntExtra("status", -1) != -1) {
                // The text for each code comes from SettingsPreferenceActivity.getMsg, and
                // setStatusMsg drops null or the literal "null".
                String statusMsg = SettingsPreferenceActivity.getMsg(intent.getIntExtra("status", -1));
                setStatusMsg(statusMsg);
                // status codes broadcast by the SIP engine
                switch (intent.getIntExtra("status", -1)) {
                    // The codes 2003, 2004, 2005 and 2007 all tear down the call screen the same
                    // way, through onCallEnd with a null view.
                    case 2003:
                        onCallEnd(null);
                        break;
                    case 2004:
                        onCallEnd(null);
                        break;
                    case 2005:
                        onCallEnd(null);
                        break;
                    case 2007:
                        onCallEnd(null);
                        break;
                    case 2008:
                        // On 2008 the hardware volume keys switch to the voice-call stream, the
                        // chronometer restarts from zero, and the Wi-Fi lock and keyguard lock are
                        // taken. Failures in either lock are swallowed, so the call carries on
                        // without them.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        MainActivity.this.startTimer();
                        MainActivity.this.startTimer();
                        try {
                            Helper.wifiLock(mContext);
                            keyguardManager.lock();
                        } catch (Exception ex) {
                        }
                        break;
                    case 2009:
                        // The code 2009 only switches the volume keys to the call stream. It
                        // leaves the timer and the locks alone.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        break;
                    case 2011:
                        // On 2011 the proximity service starts and the wakeUp broadcast is sent.
                        // onCallEnd stops that service again.
                        ProximityServiceHelper.startService(mContext);
                        wakeUp();
                        break;
                    case 2013:
                        reInitilizeTimer();
                        break;
                    case 2016:
                        // On 2016 the dialog signs the user out when OK is pressed. On 2017 the
                        // dialog only informs.
                        MainActivity.this.showExpired("Please Contact Administrator", true);
                        break;
                    case 2017:
                        MainActivity.this.showExpired("Call Limit Exceed!", false);
                        break;
                    case 2018:
                        // The code 2018 is acted on only when no call is active. It turns off
                        // auto-login, clears RegisterAgent.registrationStatus and hands over to
                        // showExit, and the exiting flag makes further copies of the broadcast do
                        // nothing.
                        if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
                            if (!exiting) {
                                exiting = true;
                                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                edit.putBoolean(AUTO_LOGIN, false);
                                edit.commit();
                                edit.apply();
                                RegisterAgent.registrationStatus = false;
                                showExit();
                            }
                        }
                        break;
                    case 2010:
                        // The screen opens once per call, however often the broadcast arrives.
                        if (SipEngine.getInstance().getCallAgent().takeIncoming()) {
                            // The incoming screen's result comes back under incomingCallRequest.
                            // onActivityResult then accepts the call on RESULT_OK and rejects it
                            // on RESULT_CANCELED.
                            startActivityForResult(new Intent(MainActivity.this, IncomingCallActivity.class), incomingCallRequest);
                        }
                        break;
                    case 2006:
                        // On 2006 the ringing stops and the incoming screen closes, if it is still
                        // open.
                        incomingCallCancelled();
                        break;
                    case 2019:
                        // The code 2019 mirrors 2018 but uses the timingOut flag and ends in
                        // timeout(), which returns to StartActivity with the Request_Timeout
                        // extra.
                        if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
                            if (!timingOut) {
                                timingOut = true;
                                SharedPreferences.Editor edit2 = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                edit2.putBoolean(AUTO_LOGIN, false);
                                edit2.commit();
                                edit2.apply();
                                RegisterAgent.registrationStatus = false;
                                timeout();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Switches the dial screen to its in-call state for a call answered elsewhere. It shows the
     * after-dial row, puts CallAgent.incomming_Call_No into the number field, swaps the dial
     * button for the end button and starts the timer from zero.
     */
    private void changeCallAttend() {
        this.setStatusMsg("connected");
        this.beforeDialRow.setVisibility(View.GONE);
        this.afterDialRow.setVisibility(View.VISIBLE);
        this.clearDisplay();
        this.numberField.setText(CallAgent.incomming_Call_No);
        this.onCallStatus(null);
        this.startTimer();
    }

    private void clearDisplay() {
        this.numberField.setText("");
    }

    /**
     * Has two modes. Outside a call it inserts the key at the cursor and plays a 100 ms local
     * tone. During a call it appends the key to the DTMF display and sends it through the call
     * agent.
     */
    private void displayKey(String str) {
        if (!this.inCall) {
            String bldrStr = this.numberField.getText().toString();
            this.selectionStart = this.numberField.getSelectionStart();
            if (str.equals("#")) {
                // "#" uses the pound tone and "*" the star tone. A digit is passed as its own int,
                // which matches ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9 values 0 to 9, and "+"
                // plays no tone at all.
                this.toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
            } else if (str.equals("*")) {
                this.toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
            } else if (!str.equals("+")) {
                this.toneGenerator.startTone(Integer.parseInt(str), 100);
            }

            StringBuilder bldr2 = new StringBuilder();
            // Splices the key in at the cursor. With "123", the cursor at 1 and key "9", the
            // result is "1" + "9" + "23" = "1923" with the cursor at 2. The tail end uses the byte
            // length, which equals the character count for the ASCII characters the pad inserts.
            bldr2.append(bldrStr.substring(0, this.selectionStart));
            bldr2.append(str);
            bldr2.append(bldrStr.substring(this.selectionStart, bldrStr.getBytes().length));
            bldrStr = bldr2.toString();
            this.selectionStart++;
            this.numberField.setText(bldrStr);
            // Placing the cursor just after the new key lets repeated presses type left to right
            // from wherever the user tapped.
            this.numberField.setSelection(this.selectionStart);
        } else {
            try {
                // DTMF goes out only while the call agent reports an active call. Any exception is
                // swallowed, so a key press can never take down the in-call screen.
                if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
                    TextView dailedNumber_dtmf2 = (TextView) findViewById(R.id.dailedNumber_dtmf);
                    StringBuilder bldr2 = new StringBuilder();
                    bldr2.append(dailedNumber_dtmf2.getText());
                    bldr2.append(str);
                    dailedNumber_dtmf2.setText(bldr2.toString());
                    SipEngine.getInstance().getCallAgent().sendDTMF(str);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Edits the snapshot taken by the backspace listener, in one of three cases. A cursor at 0
     * with no selection leaves the text as it is. A plain cursor deletes the character before it,
     * so "12345" with the cursor at 3 becomes "1245" with the cursor at 2. A selection from 1 to 3
     * removes that range, giving "145" with the cursor left at 1.
     */
    private String backPressed() {
        int i = this.selectionStart;
        String str = this.currentText;
        if (!(i == 0 && this.selectionEnd == 0)) {
            if (this.selectionStart == this.selectionEnd && this.selectionStart > 0) {
                String substring = this.currentText.substring(0, this.selectionStart);
                String substring2 = this.currentText.substring(this.selectionStart, this.currentText.getBytes().length);
                StringBuilder bldr = new StringBuilder();
                bldr.append(substring.substring(0, substring.getBytes().length - 1));
                bldr.append(substring2);
                str = bldr.toString();
                this.selectionStart--;
            } else if (this.selectionStart != this.selectionEnd) {
                StringBuilder bldr2 = new StringBuilder();
                bldr2.append(this.currentText.substring(0, this.selectionStart));
                bldr2.append(this.currentText.substring(this.selectionEnd, this.currentText.getBytes().length));
                str = bldr2.toString();
            }
        }
        // The field is rewritten and the cursor restored even when nothing was deleted, so the
        // snapshot and the view stay in step.
        this.numberField.setText(str);
        this.numberField.setSelection(this.selectionStart);
        return str;
    }

    /**
     * Looks up the number through PhoneLookup and takes the display name of the first match. It
     * returns "Unknown" when there is no match, and returns null only when the provider gives back
     * no cursor.
     */
    public static String getContactName(Context context, String number) {
        String displayName;
        String name = null;
        Cursor query = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (query != null) {
            if (query.moveToFirst()) {
                displayName = query.getString(query.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            } else {
                displayName = null;
            }
            if (query != null && !query.isClosed()) {
                query.close();
            }
            if (displayName == null) {
                name = "Unknown";
            } else {
                name = displayName;
            }
        }
        return name;
    }

    /**
     * Acts only while the incoming screen's static instance is set. It stops the ringing before
     * finishing that screen, and any exception from either step is ignored.
     */
    private void incomingCallCancelled() {
        try {
            if (IncomingCallActivity.incomingCallActivity != null) {
                SettingsPreferenceActivity.getAudioControl().stopRinging();
                IncomingCallActivity.incomingCallActivity.finish();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Ignores null and the literal "null". While a call is active, the status icon is cleared
     * before the text is updated. With no active call, the text is shown in black.
     */
    private void setStatusMsg(String message) {
        if (message != null && !message.equals("null")) {
            if (SipEngine.getInstance().getCallAgent().isActiveCall()) {
                this.statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if (message == "Connected") {
                    this.statusView.setTextColor(Color.parseColor("green"));
                    this.statusView.setText(message);
                }
                if (message != "Registered") {
                    this.statusView.setText(message);
                }
            } else if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
                this.statusView.setText(message);
                this.statusView.setTextColor(Color.parseColor("black"));
            }
        }
    }

    /**
     * The custom view fills the bar. The stored header text, when present, replaces the logo
     * button's label.
     */
    private void setupActionBar() {
        // The theme must supply an action bar, because getActionBar's result is used here without
        // a check.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tabbg));
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        // The bar layout is inflated without a parent. setCustomView then gives it the
        // match-parent layout params built just above.
        View inflate = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_layout, null);
        Button button = (Button) inflate.findViewById(R.id.logo1);
        if (headerText != null) {
            button.setText(this.headerText);
        }
        actionBar.setCustomView(inflate, layoutParams);
    }

    /**
     * One listener serves both buttons, so the listener must tell OK from Cancel by its button
     * argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", onClickListener).setNegativeButton("Cancel", onClickListener).create().show();
    }

    /**
     * Sends an implicit broadcast with a fixed custom action and no extras. The status 2011
     * triggers it.
     */
    private void wakeUp() {
        Intent intent = new Intent();
        intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
        sendBroadcast(intent);
    }

    /**
     * Passes "offline" to the call-log helper. onExitClick calls this on its worker thread while
     * signing out.
     */
    public void changeContactStatus() {
        callLogHelper.offlineContact("offline");
    }

    /**
     * Signs out on a worker thread. It unregisters, then restores the saved volume stream and the
     * backed-up audio state. A nested thread clears the notification, waits two seconds, halts the
     * engine, stops the service, closes the progress dialog, finishes, and ends the process.
     */
    public void dialerExit() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Please Wait Signing out...");
        progress.show();
        new Thread() {
            public void run() {
                try {
                    SipEngine.getInstance().getRegisterAgent().unRegister();
                    MainActivity.this.setVolumeControlStream(MainActivity.this.savedVolumeStream);
                    AudioControl.restoreAudioState();
                    new Thread() {
                        public void run() {
                            try {
                                SipEngine.getInstance().clearNotify();
                            } catch (Exception ex) {

                            }

                            try {
                                Thread.sleep(2000);
                                SipEngine.getInstance().halt();
                                MainActivity.this.stopService(SettingsActivity.service);
                                progress.dismiss();
                                MainActivity.this.finish();
                                // killProcess ends the whole app process, including the service
                                // and any threads still running in it.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Starts a new GetBalance task each time. onResume and onCallEnd both call it, and the text it
     * fetches lands in the balance view of the static mainActivity.
     */
    public void getBalance() {
        new GetBalance().execute(new String[0]);
    }

    /**
     * The given activity must have a focused view, since the window token is taken from
     * getCurrentFocus.
     */
    public void hideSoftKeyboard(Activity activity2) {
        ((InputMethodManager) activity2.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity2.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Keys are accepted only while the field holds fewer than 16 characters. Each press fades the
     * key out and back over 100 ms each way. Unknown ids are ignored.
     */
    public void numberOnClick(View view) {
        // A field holding 15 characters still accepts one more key and reaches 16. At 16 a press
        // does nothing, not even the animation.
        if (this.numberField.getText().toString().length() < 16) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setBackgroundColor(Color.WHITE);
            alphaAnimation.setRepeatCount(1);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            view.startAnimation(alphaAnimation);
            // Maps each pad id to its character. "+" has no id here and comes only from the long
            // press on the zero key set up in onCreate.
            switch (view.getId()) {
                case R.id.num_eight:
                    displayKey("8");
                    return;
                case R.id.num_five:
                    displayKey("5");
                    return;
                case R.id.num_four:
                    displayKey("4");
                    return;
                case R.id.num_hash:
                    displayKey("#");
                    return;
                case R.id.num_nine:
                    displayKey("9");
                    return;
                case R.id.num_one:
                    displayKey("1");
                    return;
                case R.id.num_seven:
                    displayKey("7");
                    return;
                case R.id.num_six:
                    displayKey("6");
                    return;
                case R.id.num_star:
                    displayKey("*");
                    return;
                case R.id.num_three:
                    displayKey("3");
                    return;
                case R.id.num_two:
                    displayKey("2");
                    return;
                case R.id.num_zero:
                    displayKey("0");
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Accuracy changes need no action, because onSensorChanged reads each new value on its own.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The history and number pickers return the number in the "result" extra.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // History and number-picker results replace the whole field. These two checks stand apart
        // from the if-else chain below them.
        if (requestCode == this.historyRequest && resultCode == RESULT_OK) {
            String stringExtra2 = intent.getStringExtra("result");
            this.numberField.setText(stringExtra2);
        }
        if (requestCode == this.numberPickRequest && resultCode == RESULT_OK) {
            String stringExtra = intent.getStringExtra("result");
            this.numberField.setText(stringExtra);
        }
        // A picked contact clears the field, then reads the contact's id and has-phone flag, then
        // queries phone rows. Every row returned overwrites the field, so the last row's number is
        // the one kept. Each number is reduced to letters and digits, so "+1 (202) 555-0100"
        // becomes "12025550100".
        if (requestCode == this.contactPickRequest && intent != null) {
            if (resultCode == RESULT_OK) {
                clearDisplay();
                Uri data = intent.getData();
                Cursor query = getContentResolver().query(data, null, null, null, null);
                if (query != null && query.moveToFirst()) {
                    String string = query.getString(query.getColumnIndex(ContactsContract.Contacts._ID));
                    if (query.getString(query.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")) {
                        Cursor query2 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "_id = ?", new String[]{string}, null);
                        while (query2.moveToNext()) {
                            this.numberField.setText(query2.getString(query2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^a-zA-Z0-9]+", ""));
                        }
                        query2.close();
                    }
                }
                if (query != null) {
                    query.close();
                }
            }
        } else if (requestCode == this.incomingCallRequest && RESULT_OK == resultCode) {
            // Accepting also swaps the dial button for the end button. The timer is left to the
            // status 2008.
            SipEngine.getInstance().getCallAgent().acceptIncoming();
            clearDisplay();
            onCallStatus(null);
        } else if (requestCode == this.incomingCallRequest && resultCode == RESULT_CANCELED) {
            SipEngine.getInstance().getCallAgent().rejectIncoming();
        } else if (requestCode == this.settingsRequest) {
            SipEngine.getInstance().getRegisterAgent().unRegister();
            SipEngine.getInstance().init();
        }
    }

    /**
     * Back does nothing during an active call. Otherwise it asks for exit confirmation instead of
     * finishing, because the superclass method is never called.
     */
    public void onBackPressed() {
        if (!SipEngine.getInstance().getCallAgent().isActiveCall()) {
            onExitClick();
        }
    }

    /**
     * Switches Bluetooth SCO on or off, keeping bluetoothOn and the icon in step. If the audio
     * manager throws first, the flag and icon stay as they were.
     */
    public void onBluetooth(View view) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.call_bluetooth);
        try {
            if (!this.bluetoothOn) {
                this.audioManager.setBluetoothScoOn(true);
                this.audioManager.startBluetoothSco();
                this.bluetoothOn = true;
                imageButton.setImageResource(R.drawable.ic_bluetooth_on);
                return;
            }
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
            this.bluetoothOn = false;
            imageButton.setImageResource(R.drawable.ic_bluetooth);
        } catch (Exception ex) {

        }
    }

    /**
     * Refuses to dial while the status shows the message for 403, 1001 or 2018. An empty field
     * only refills itself through redial, without placing a call. Otherwise it logs the number,
     * swaps to the in-call layout and calls.
     */
    public void onCallClick(View view) {
        if (!this.statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(403)) && !this.statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(1001)) && !this.statusView.getText().toString().equals(SettingsPreferenceActivity.getMsg(2018))) {
            String number = this.numberField.getText().toString();
            this.muted = false;
            this.speakerphoneOn = false;
            if ("".equals(number)) {
                redial();
            } else if (!"".equals(number)) {
                this.inCall = true;
                String contactName = null;
                if (!number.equals("false") || number.length() > 0) {
                    contactName = getContactName(getApplicationContext(), number);
                    // Whitespace is removed after the name lookup, so the lookup sees the number
                    // as typed. The log and the call get the compact form, so "555 0100" becomes
                    // "5550100".
                    number = number.replaceAll("\\s", "");
                    try {
                        // A result of -1 inserts a new entry with count "1". Any other result is
                        // taken as the previous count, so the entry is deleted and inserted again
                        // with that count plus one, turning 4 into "5".
                        int checkContact = this.callLogHelper.checkContact(number, "1", this.host);
                        if (checkContact == -1) {
                            this.callLogHelper.insertContact(number, "1", "1", contactName, this.host, "00.00");
                        } else {
                            this.callLogHelper.deleteContact(number);
                            this.callLogHelper.insertContact(number, "1", String.valueOf(checkContact + 1), contactName, this.host, "00.00");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When no contact matches, the app name appears in the name line instead of
                // "Unknown".
                if (contactName.equals("Unknown")) {
                    contactName = getResources().getString(R.string.app_name);
                }
                // Replacing the layout leaves every view field pointing at the old tree until it
                // is looked up again. statusView, dtmfLayout and callTimer are fetched below,
                // while numberField keeps the old view until onCallEnd rebuilds the screen.
                setContentView(R.layout.activity_aftercall);
                ((ImageView) findViewById(R.id.caller_imageview)).setImageBitmap(openDisplayPhoto(number));
                this.statusView = (TextView) findViewById(R.id.statusMsg);
                this.dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
                TextView textView = (TextView) findViewById(R.id.phno);
                SpannableString spannableString = new SpannableString(number);
                // The number is drawn in white, centred at 60% of the name's size on a second line.
                spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The name forms the first line and the styled number the second.
                textView.setText(TextUtils.concat(contactName, "\n", spannableString));
                this.callTimer = (Chronometer) findViewById(R.id.callTimer);
                // The call is placed only after the in-call views are bound. That way, status
                // broadcasts that arrive for it update the new statusView and timer.
                SipEngine.getInstance().getCallAgent().call(number);
            }
        }
    }

    public void onCallConf(View view) {
    }

    /**
     * Tears down the call and returns to the dial screen. It dismisses the volume dialog, clears
     * inCall, stops the proximity service, restores the volume stream, hangs up on a worker
     * thread, reloads the layout and refreshes the balance.
     */
    public void onCallEnd(View view) {
        onSettingsPad(null);
        this.inCall = false;
        ProximityServiceHelper.stopService(mContext);
        setVolumeControlStream(this.savedVolumeStream);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Hangup runs on its own thread and its exceptions are only printed, so the
                    // screen resets even when hangup fails.
                    SipEngine.getInstance().getCallAgent().hangup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        setContentView(R.layout.activity_main);
        getBalance();
        // SCO is switched off only when this screen turned it on, and the flag is reset so the
        // next call starts with Bluetooth off.
        if (this.bluetoothOn) {
            this.bluetoothOn = false;
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
        }
        try {
            // Unlocking the keyguard and Wi-Fi and removing the sensor listener share one try. A
            // failure in an earlier step skips the steps after it.
            this.keyguardManager.unlock();
            Helper.wifiUnlock();
            this.sensorManager.unregisterListener(this);
        } catch (Exception e2) {
        }
        // Calling onCreate again rebinds every view field to the fresh layout, recreates the tone
        // generator and wake lock, and calls SipEngine init once more.
        onCreate(new Bundle());
    }

    /**
     * The history opens only when the permissions are already granted. Otherwise the helper's
     * request is issued and the tap has no further effect.
     */
    public void onCallHistoryClick(View view) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            startActivityForResult(new Intent(this, ListCallLogs.class), this.historyRequest);
        }
    }

    public void onCallHold(View view) {
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI only shows the volume panel and leaves the level unchanged.
     */
    public void onCallLoud(View view) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.call_loud);
        this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        // Toggles the speakerphone and keeps speakerphoneOn and the icon in step.
        if (!this.speakerphoneOn) {
            this.speakerphoneOn = true;
            this.audioManager.setSpeakerphoneOn(true);
            imageButton.setImageResource(R.drawable.speakerloud);
            return;
        }
        this.speakerphoneOn = false;
        this.audioManager.setSpeakerphoneOn(false);
        imageButton.setImageResource(R.drawable.speaker);
    }

    /**
     * Swaps the green dial button for the end button. Both ids must exist in the current layout.
     */
    public void onCallStatus(View view) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.phone_dial);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.phone_end);
        imageButton.setVisibility(View.GONE);
        imageButton2.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the static GenericAudio.isMute flag in step with the local muted field and the icon.
     * onCallClick resets muted to false for every new call.
     */
    public void onCallmute(View view) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.call_mute);
        if (!this.muted) {
            this.muted = true;
            GenericAudio.isMute = true;
            imageButton.setImageResource(R.drawable.muted);
            return;
        }
        this.muted = false;
        GenericAudio.isMute = false;
        imageButton.setImageResource(R.drawable.mutee);
    }

    /**
     * The picker is limited to the phone content type. Its result returns under contactPickRequest
     * to the contact branch of onActivityResult.
     */
    public void onContactClick(View view) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, this.contactPickRequest);
        }
    }

    protected void onCreate(Bundle bundle) {
        // Read before anything else in setup. onCallEnd restores this stream before calling
        // onCreate again, so the saved value stays the one from before the call.
        this.savedVolumeStream = getVolumeControlStream();
        super.onCreate(bundle);
        IntentFilter mainFilter = new IntentFilter(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER);
        // From Android 13 the export flag can be given. RECEIVER_NOT_EXPORTED accepts broadcasts
        // from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.mainReceiver, mainFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.mainReceiver, mainFilter);
        }
        mainActivity = this;
        // Hands the application context to StartActivity's static field.
        StartActivity.startActivity = getApplicationContext();
        setContentView(R.layout.activity_main);
        balanceView = (TextView) findViewById(R.id.balance);
        callLogHelper = new CallLogHelper(this);
        // permitAll lifts StrictMode's checks on this thread for the rest of its life. That lets
        // disk and network calls run on the main thread without penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        this.activity = this;
        StrictMode.setThreadPolicy(policy);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String footerText = this.preferences.getString(FOOTER_TEXT, null);
        this.balanceUrl = this.preferences.getString(BALANCEURL, null);
        this.autoLogin = this.preferences.getBoolean(AUTO_LOGIN, false);
        this.semiPlatinumEnabled = this.preferences.getBoolean(PREF_SEMIPLATINUM, false);

        this.headerText = this.preferences.getString(HEADER_TEXT, null);
        // The host uses SettingsActivity's PREF_HOST key, not the key of the same name declared in
        // this class.
        this.host = this.preferences.getString(SettingsActivity.PREF_HOST, null);
        this.settingsEnabled = this.preferences.getBoolean(PREF_SETTINGS, false);

        this.footerView = (TextView) findViewById(R.id.footer);
        this.footerTextView = (TextView) findViewById(R.id.footer_txt);
        // A TextView scrolls as a marquee only while it is selected, so the footer must be
        // selected for long text to move.
        this.footerTextView.setSelected(true);
        // A missing footer preference, or one stored as the literal "null", leaves the footer text
        // empty.
        if (footerText != null && !footerText.equals("null")) {
            this.footerTextView.setVisibility(View.VISIBLE);
            this.footerTextView.setText(footerText);
        } else {
            this.footerTextView.setText("");
        }
        setupActionBar();
        // This check matters only when onCreate runs again after a call, because the first run
        // finds the generator still null.
        if (this.toneGenerator != null) {
            this.toneGenerator.release();
        }
        // Key tones follow the DTMF volume, not the call volume.
        this.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        mContext = getApplicationContext();
        this.keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without one.
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Any lock from an earlier run of onCreate is released before a new one replaces it.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(this.wakeLockFlags, "SipService");
        // Without reference counting, the repeated acquire calls here and in onSensorChanged hold
        // a single lock, and one release in onSensorChanged, the next onCreate or onDestroy
        // frees it.
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();
        this.wakeLock.acquire();

        // The audio state is backed up here. The exit paths and showExit put it back with
        // restoreAudioState.
        AudioControl.backupAudioState();
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The number field starts without the soft keyboard, since digits come from the on-screen
        // pad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
        this.afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
        this.callTimer = (Chronometer) findViewById(R.id.callTimer);
        // The zero key is a layout, not a button, so its long press is attached here rather than
        // through an onClick attribute.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.num_zero);
        ImageButton imageButton = (ImageButton) findViewById(R.id.backDelete);
        this.numberField = (EditText) findViewById(R.id.dailedNumber);

        // The PhoneNumber extra, when present, prefills the field. A missing extra leaves the
        // field empty.
        this.phoneNumber = getIntent().getStringExtra("PhoneNumber");
        this.numberField.setText(this.phoneNumber);
        this.statusView = (TextView) findViewById(R.id.statusMsg);
        try {
            // Engine start-up errors are swallowed, so the dial screen still loads when init
            // fails.
            SipEngine.getInstance().init();
        } catch (Exception e) {
        }
        // The snapshot must be taken just before backPressed, because backPressed works only on
        // these three fields.
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MainActivity.this.selectionStart = MainActivity.this.numberField.getSelectionStart();
                MainActivity.this.selectionEnd = MainActivity.this.numberField.getSelectionEnd();
                MainActivity.this.currentText = MainActivity.this.numberField.getText().toString();
                MainActivity.this.backPressed();
            }
        });
        // Returning true consumes the long press, so releasing the zero key does not also insert a
        // "0".
        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                MainActivity.this.displayKey("+");
                return true;
            }
        });
        // A long press on backspace clears the whole field.
        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                MainActivity.this.clearDisplay();
                return true;
            }
        });
        // Permissions are checked, and requested if needed, on every create and again in onResume.
        Helper.checkAndRequestPermissions(mContext, mainActivity);
    }

    /**
     * The first menu item is shown only when the settings preference is on, so the menu resource
     * must have at least one item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        if (this.settingsEnabled) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    /**
     * Unregistering a receiver that is not registered throws, so the exception is swallowed. The
     * wake lock is then let go if still held.
     */
    protected void onDestroy() {
        try {
            unregisterReceiver(this.mainReceiver);
        } catch (Exception ex) {

        }
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * A click handler for the exit button in the layout that shows the same confirmation as Back.
     */
    public void onExistsClick(View view) {
        onExitClick();
    }

    /**
     * Asks before exiting. On yes it unregisters on the main thread and restores the audio, then a
     * worker thread clears the notification, marks contacts offline, waits two seconds, halts the
     * engine, stops the service, closes every activity in the task and ends the process.
     */
    public void onExitClick() {
        new AlertDialog.Builder(this).setTitle("Exit").setMessage("Do you want to Exit ?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                SipEngine.getInstance().getRegisterAgent().unRegister();
                final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                progress.setMessage("Please wait Signing out...");
                progress.show();
                MainActivity.this.setVolumeControlStream(MainActivity.this.savedVolumeStream);
                AudioControl.restoreAudioState();
                new Thread() {
                    public void run() {
                        try {
                            SipEngine.getInstance().clearNotify();
                            MainActivity.this.changeContactStatus();
                        } catch (Exception ex) {

                        }
                        try {
                            Thread.sleep(2000);
                            SipEngine.getInstance().halt();
                            MainActivity.this.stopService(SettingsActivity.service);
                            progress.dismiss();
                            MainActivity.this.finish();
                            MainActivity.this.finishAffinity();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }).create().show();
    }

    /**
     * During a call every item is ignored but still reported as handled. Settings opens without a
     * request code, so returning from it does not re-register, and sign-out asks for confirmation
     * first.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!this.inCall) {
            switch (menuItem.getItemId()) {
                case R.id.action_settings:
                    startActivity(new Intent(this, SettingsPreferenceActivity.class));
                    return true;
                case R.id.action_signout:
                    resetOpcode();
                    break;
            }
        }
        return true;
    }

    public void onProximityTrackingChanged(boolean acquired) {
    }

    /**
     * This request carries the three call permissions. Each starts as granted, so a permission
     * missing from the result arrays counts as granted. An empty grantResults, as
     * when the request is interrupted, leaves everything unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case Helper.REQUEST_ID_MULTIPLE_PERMISSIONS:
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    // Results overwrite the defaults one by one. A permission that was not asked
                    // for this time keeps its granted default.
                    for (int j = 0; j < permissions.length; j++)
                        perms.put(permissions[j], grantResults[j]);
                    // When all three are granted nothing more is done.
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    } else {

                        //permission is denied (and never ask again is checked)
                        //shouldShowRequestPermissionRationale will return false
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            // When none of the three calls for a rationale, as after a permanent
                            // denial, the only route left is system settings, so a toast says so.
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Otherwise a dialog explains the need. OK asks again, and Cancel
                            // leaves things as they are.
                            showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Helper.checkAndRequestPermissions(mContext, mainActivity);
                                                    break;
                                            }
                                        }
                                    });
                        }
                    }
                }
        }

    }

    /**
     * Each return to the screen checks permissions, refreshes the balance and switches to the
     * in-call view when a call was answered elsewhere.
     */
    protected void onResume() {
        Helper.checkAndRequestPermissions(mContext, mainActivity);
        getBalance();
        if (fromIncommingAct.equals("2")) {
            changeCallAttend();
        }
        fromIncommingAct = "1";
        super.onResume();
    }

    /**
     * A reading of 0 in the first value takes the wake lock if it is not held. Any other reading
     * lets it go, and since the lock is not reference counted, one release frees it.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.values[0] == 0.0f) {
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        } else if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * The settings screen opens with settingsRequest, so returning from it re-registers with the
     * engine.
     */
    public void onSettingsMenuClick(MenuItem menuItem) {
        startActivityForResult(new Intent(this, SettingsPreferenceActivity.class), this.settingsRequest);
    }

    /**
     * A null view only dismisses an existing dialog, which is how onCallEnd calls it. Any other
     * call builds and shows a new dialog each time.
     */
    public void onSettingsPad(View view) {
        if (view == null) {
            if (this.volumeDialog != null) {
                this.volumeDialog.dismiss();
                return;
            }
            return;
        }
        this.volumeDialog = new Dialog(this);
        View inflate = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
        this.volumeDialog.setTitle("Volume Booster");
        this.volumeDialog.setContentView(inflate);
        final CheckBox checkBox = (CheckBox) this.volumeDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox checkBox2 = (CheckBox) this.volumeDialog.findViewById(R.id.checkbox_SpkBooster);
        SeekBar seekBar = (SeekBar) this.volumeDialog.findViewById(R.id.seek_volume);
        SeekBar seekBar2 = (SeekBar) this.volumeDialog.findViewById(R.id.seek_spk_volume);
        // Both levels are stored as strings with a default of "100", so each preference must hold
        // an integer for parseInt.
        seekBar.setProgress(Integer.parseInt(this.preferences.getString(SettingsActivity.MIC_VOLUME, "100")));
        seekBar2.setProgress(Integer.parseInt(this.preferences.getString(SettingsActivity.SPK_VOLUME, "100")));
        // A booster counts as on only when both the static SettingsActivity flag and the stored
        // preference are true. Otherwise its checkbox is cleared and its slider disabled.
        if (!SettingsActivity.enable_mic_vol_boost || !this.preferences.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
            seekBar.setEnabled(false);
            checkBox.setChecked(false);
        } else {
            seekBar.setEnabled(true);
            checkBox.setChecked(true);
        }
        if (!SettingsActivity.enable_spk_vol_boost || !this.preferences.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
            checkBox2.setChecked(false);
            seekBar2.setEnabled(false);
        } else {
            checkBox2.setChecked(true);
            seekBar2.setEnabled(true);
        }
        checkBox.setOnClickListener(new View.OnClickListener() {
            // Field initialisers run when the listener is created. By then the dialog's content is
            // set, so findViewById finds the slider.
            SeekBar boostLevel = ((SeekBar) MainActivity.this.volumeDialog.findViewById(R.id.seek_volume));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            // Each click copies the checkbox state into the static flag, the slider's enabled
            // state and the stored preference.
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    SettingsActivity.enable_mic_vol_boost = true;
                    this.boostLevel.setEnabled(true);
                    this.editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, true);
                } else {
                    SettingsActivity.enable_mic_vol_boost = false;
                    this.boostLevel.setEnabled(false);
                    this.editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
                }
                this.editor.commit();
                this.editor.apply();
            }
        });
        checkBox2.setOnClickListener(new View.OnClickListener() {
            SeekBar boostLevel = ((SeekBar) MainActivity.this.volumeDialog.findViewById(R.id.seek_spk_volume));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            public void onClick(View view) {
                if (checkBox2.isChecked()) {
                    SettingsActivity.enable_spk_vol_boost = true;
                    this.boostLevel.setEnabled(true);
                    this.editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, true);
                } else {
                    SettingsActivity.enable_spk_vol_boost = false;
                    this.boostLevel.setEnabled(false);
                    this.editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
                }
                this.editor.commit();
                this.editor.apply();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The boost factor is 1 + progress / 1000, so 100 gives 1.1 and 500 gives 1.5. It
                // updates live while dragging, but is stored only when the drag ends.
                SettingsActivity.volume_boost = 1.0d + (progress / 1000.0d);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.volume_boost = 1.0d + (seekBar.getProgress() / 1000.0d);
                this.editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
                this.editor.commit();
                this.editor.apply();
            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The speaker boost uses the same formula, so a progress of 250 gives 1.25. It too
                // is stored only on release.
                SettingsActivity.spk_volume_boost = 1.0d + (progress / 1000.0d);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.spk_volume_boost = 1.0d + (seekBar.getProgress() / 1000.0d);
                this.editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
                this.editor.commit();
                this.editor.apply();
            }
        });
        this.volumeDialog.show();
    }

    /**
     * Returns the contact's photo for the number, or the bundled unknown image. It falls back on
     * no match, a missing or empty photo URI, and any decoding error. The cursor is closed in both
     * branches before decoding.
     */
    public Bitmap openDisplayPhoto(String number) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[]{ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
            cursor.close();
            if (photoUri != null) {
                try {
                    if (!photoUri.equals("")) {
                        return MediaStore.Images.Media.getBitmap(contentResolver, Uri.parse(photoUri));
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e2) {
                } catch (Exception e3) {
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
    }

    /**
     * Shows "0:00" on the UI thread without changing the chronometer's base. While the chronometer
     * runs, its next tick shows the elapsed time again.
     */
    public void reInitilizeTimer() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MainActivity.this.callTimer.setText("0:00");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the field with the "contact_id" value from the first row of getfirst_Contact, without
     * placing a call. A null or empty cursor leaves the field unchanged.
     */
    public void redial() {
        Cursor query = this.callLogHelper.getfirst_Contact();
        if (query != null) {
            if (!query.moveToFirst()) {
                query.close();
                return;
            }
            String str = "";
            try {
                str = query.getString(query.getColumnIndex("contact_id"));
                this.numberField.setText(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
            query.close();
        }
    }

    /**
     * Only the mute and speaker icons are reset. The muted and speakerphoneOn flags are left as
     * they are.
     */
    public void resetIcons() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.call_mute);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.call_loud);
        imageButton.setImageResource(R.drawable.mutee);
        imageButton2.setImageResource(R.drawable.speaker);
    }

    /**
     * Asks before resetting. On yes it turns off auto-login, clears the registration status, halts
     * the engine, stops the service and opens StartActivity, all on the main thread with no delay.
     */
    public void resetOpcode() {
        new AlertDialog.Builder(this).setTitle("Reset Username/Password").setMessage("Do you want to Reset?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                edit.putBoolean(MainActivity.AUTO_LOGIN, false);
                edit.commit();
                edit.apply();
                RegisterAgent.registrationStatus = false;


                SipEngine.getInstance().halt();
                MainActivity.this.stopService(SettingsActivity.service);
                MainActivity.this.finish();
                MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
            }
        }).create().show();
    }

    /**
     * Puts the command and type extras on commandIntent and broadcasts it. commandIntent must be
     * assigned before this is called.
     */
    public void sendCommand(int type, String command) {
        this.commandIntent.putExtra("command", command);
        this.commandIntent.putExtra("type", type);
        sendBroadcast(this.commandIntent);
    }

    public void setVolumnMode() {
    }

    /**
     * Always answers no, so the proximity manager is never asked to activate from here.
     */
    public boolean shouldActivateProximity() {
        return false;
    }

    /**
     * After a two-second wait on a worker thread it restores the audio, halts the engine and stops
     * the service. It then clears exiting and opens StartActivity with change_In_Server set to
     * true.
     */
    public void showExit() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Connecting server ! Please wait... ");
        progress.show();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    MainActivity.this.setVolumeControlStream(MainActivity.this.savedVolumeStream);
                    AudioControl.restoreAudioState();
                    SipEngine.getInstance().halt();
                    MainActivity.this.stopService(SettingsActivity.service);
                    progress.dismiss();
                    MainActivity.this.exiting = false;
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("change_In_Server", true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * When logout is true, OK also logs out and returns to StartActivity. When false,
     * OK only dismisses the dialog.
     */
    public void showExpired(String message, final boolean logout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Being cancelable lets Back close the dialog without running the logout, even when logout
        // is true.
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (logout) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    edit.putBoolean(MainActivity.AUTO_LOGIN, false);
                    edit.commit();
                    edit.apply();
                    RegisterAgent.registrationStatus = false;
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
                }
            }
        });
        builder.create().show();
    }

    /**
     * dtmfLayout is bound only in onCallClick, so this works only on the in-call layout. The pad
     * slides up from its own height to rest, or down out of view, over 500 ms.
     */
    public void showKeypadClick(View view) {
        TranslateAnimation translateAnimation;
        ImageButton imageButton = (ImageButton) findViewById(R.id.show_dtmf);
        if (!this.keypadVisible) {
            this.dtmfLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.dailedNumber_dtmf);
            // The pad is hidden with INVISIBLE rather than GONE, so it keeps its measured height.
            // getHeight then gives a real starting offset for the slide up.
            translateAnimation = new TranslateAnimation(0.0f, 0.0f, this.dtmfLayout.getHeight(), 0.0f);
            translateAnimation.setDuration(500);
            this.dtmfLayout.startAnimation(translateAnimation);
            this.keypadVisible = true;
            imageButton.setImageResource(R.drawable.keypadiconon);
            return;
        }
        translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.dtmfLayout.getHeight());
        translateAnimation.setDuration(500);
        this.dtmfLayout.startAnimation(translateAnimation);
        this.dtmfLayout.setVisibility(View.INVISIBLE);
        this.keypadVisible = false;
        imageButton.setImageResource(R.drawable.keypadicon);
    }

    /**
     * Signs out like onExitClick, but the worker waits five seconds and then opens StartActivity
     * instead of ending the process.
     */
    public void showMenu() {
        SipEngine.getInstance().getRegisterAgent().unRegister();
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Please wait Signing out...");
        progress.show();
        AudioControl.restoreAudioState();
        new Thread() {
            public void run() {
                try {
                    SipEngine.getInstance().clearNotify();
                } catch (Exception ex) {

                }
                try {
                    Thread.sleep(5000);
                    SipEngine.getInstance().halt();
                    MainActivity.this.stopService(SettingsActivity.service);
                    progress.dismiss();
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Setting the base to the current elapsed time makes the display start from 0:00.
     * runOnUiThread lets any thread call this.
     */
    public void startTimer() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MainActivity.this.callTimer.setBase(SystemClock.elapsedRealtime());
                    MainActivity.this.callTimer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Works like showExit with a different message. It clears timingOut and passes Request_Timeout
     * as true to StartActivity.
     */
    public void timeout() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(" Request timeout ! Please wait... ");
        progress.show();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(2000);
                    MainActivity.this.setVolumeControlStream(MainActivity.this.savedVolumeStream);
                    AudioControl.restoreAudioState();
                    SipEngine.getInstance().halt();
                    MainActivity.this.stopService(SettingsActivity.service);
                    progress.dismiss();
                    MainActivity.this.timingOut = false;
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class).putExtra("Request_Timeout", true));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The task is static, so it holds no reference to one activity. doInBackground fetches the
     * balance off the main thread. onPostExecute runs on the main thread and writes the string
     * into the balance view of whichever instance mainActivity names at that moment, printing any
     * exception.
     */
    private static class GetBalance extends AsyncTask {
        private GetBalance() {
        }

        protected Object doInBackground(Object[] objArr) {
            return Helper.getBalance();
        }

        protected void onPostExecute(Object obj) {
            String str = (String) obj;
            try {
                ((TextView) MainActivity.mainActivity.findViewById(R.id.balance)).setText(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
