/*
 * Login screen for the SIP client. It starts the SipEngine service, restores the saved opcode,
 * credentials and display name from the default shared preferences, and copies flags from the
 * package meta-data into preferences. On submit it checks the fields, adds the prefix to the
 * opcode, saves everything and asks SipEngine to fetch the opcode. The answer comes back through
 * the SipTransReceiver callbacks, which store the server, outbound, header, footer and balance
 * values and then open MainActivity. Auto-login skips the form only when an opcode is saved, an
 * earlier fetch succeeded, the package name matches and Helper's permission check passes.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ringcallvoip.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.Helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * Receives the opcode-fetch transaction results. The callbacks use the static startActivity and
 * thisStartActivity fields, not this, so they act on whichever instance ran onCreate last.
 */
public class StartActivity extends Activity implements SipTransReceiver {

    private static final String TAG = "StartActivity";

    /**
     * Application context stored in onCreate. It is passed to Helper's permission calls and used
     * for the toasts shown from transaction callbacks.
     */
    public static Context startActivity;

    /**
     * Latest instance, set in onCreate. The callbacks reach progressDialog, runOnUiThread and
     * navigation through it.
     */
    public static StartActivity thisStartActivity;

    /**
     * Keys into the default shared preferences, which this screen and its transaction callbacks
     * read and write.
     */
    public static String GCM_AND_URl = "gcm_and_url";
    public static String PREF_HOST = "user_host";
    public static String PREF_PORT = "userName_port";
    public static String OUTBOUND_HOST = "outbound_host";
    public static String OUTBOUND_PORT = "outbound_port";
    public static String FOOTER_TEXT = "footer_text";
    public static String HEADER_TEXT = "header_text";
    public static String AUTO_LOGIN = "user_autologin";
    public static String REGISTRATION_ID = "regid";
    public static String GCM_Version_Update = "gcmversionupdate";
    public static String SWITCH_TYPE = "switch_type";
    public static String BALANCEURL = "balance_url";
    public static String OPCODE = "opcode";
    public static String SERVICE_ID = "service_id";
    public static String PREF_USERNAME = "userName_preference";
    public static String PREF_PASSWORD = "userName_password";
    public static String PREF_SEMIPLATINUM = "semiplatinum";
    public static String PREF_BGCOLOR = "bgColor";
    public static String PREF_SETTINGS = "settings";
    public static String PREF_VERSIONCODE = "version_code";
    public static String ALERT = "aleart";
    public static String PREF_DISP_NAME = "display_name";
    /**
     * storeupdate stays at its default "1" until onTransSuccessResponse writes "2". onCreate turns
     * auto-login off while it is still "1".
     */
    public static String storeupdate = "storeupdate";
    Button opButton;
    EditText opcodeInput, displayNameInput;
    CallLogHelper callLogHelper;
    ProgressDialog progressDialog;
    EditText usernameInput, passwordInput;
    /**
     * Static copies of the opcode and credentials. onCreate loads them from preferences, submit
     * overwrites them just before a fetch, and onTransSuccessResponse saves them back.
     */
    public static String opcodeVal = null;
    public static String user = null;
    public static String pass = null;
    public static String dispName = null;
    String opcode;
    Handler handler;
    Runnable autoClickTask;
    ApplicationInfo appInfo;
    SharedPreferences prefs = null;
    String host = null;
    /**
     * Starts from the saved AUTO_LOGIN flag, then onCreate's version and package checks may clear
     * it.
     */
    boolean autoLoginEnabled = false;
    private CheckBox autoLoginBox = null;


    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Fixed opcode read from the "op" meta-data only when "platinum" is "true". When it is set,
     * submit uses it instead of the hidden input field.
     */
    String metaOpcode = null;
    String brand = null;


    /**
     * Builds a string of the requested length, taking each character at random from
     * ALLOWED_CHARACTERS. A size of 0 gives an empty string.
     */
    private static String getRandomString(final int sizeOfRandomString) {
        final Random random = new Random();
        final StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    String registrationId = null;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Starts the SipEngine service every time this screen is created and keeps the Intent in
        // SettingsActivity.service.
        SettingsActivity.service = new Intent(StartActivity.this, SipEngine.class);
        startService(SettingsActivity.service);

        // Both statics must be set before the auto-login branch below, which passes them to
        // Helper.
        startActivity = getApplicationContext();
        thisStartActivity = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        host = prefs.getString(PREF_HOST, null);
        opcodeVal = prefs.getString(OPCODE, null);
        registrationId = prefs.getString(REGISTRATION_ID, null);
        showPasswordBox = (CheckBox) findViewById(R.id.showpassword);
        String Version_Update = prefs.getString(storeupdate, "1");
        // Either extra means the screen was reopened after a server change or a request timeout.
        // Both lead to the delayed automatic button click at the end of onCreate.
        boolean change_In_Server = getIntent().getBooleanExtra("change_In_Server", false);
        boolean req_timeout = getIntent().getBooleanExtra("Request_Timeout", false);

        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);

        autoLoginBox = (CheckBox) findViewById(R.id.autologin);

        opButton = (Button) findViewById(R.id.opButton);
        opcodeInput = (EditText) findViewById(R.id.opTxt);

        displayNameInput = (EditText) findViewById(R.id.dispName);

        SettingsActivity.enable_mic_vol_boost = prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);

        SettingsActivity.enable_spk_vol_boost = prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);

        // Volume levels are stored as strings. With the default "100" the factor is 1 + 100/1000 =
        // 1.1, and "500" gives 1.5. A non-numeric value throws NumberFormatException.
        SettingsActivity.volume_boost = 1 + (Double.parseDouble(prefs.getString(SettingsActivity.MIC_VOLUME, "100")) / 1000);
        SettingsActivity.spk_volume_boost = 1 + (Double.parseDouble(prefs.getString(SettingsActivity.SPK_VOLUME, "100")) / 1000);

        // This local prefs hides the field of the same name for the rest of onCreate. Both point
        // to the default shared preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        autoLoginEnabled = prefs.getBoolean(AUTO_LOGIN, false);

        user = prefs.getString(PREF_USERNAME, "");
        pass = prefs.getString(PREF_PASSWORD, "");
        dispName = prefs.getString(PREF_DISP_NAME, "");

        callLogHelper = new CallLogHelper(this);


        // Saves the checkbox state as soon as it changes, so auto-login follows the box even if
        // submit is never pressed.
        autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton bn, boolean isChecked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();
                if (isChecked) {
                    editor.putBoolean(AUTO_LOGIN, true);
                    editor.commit();
                    editor.apply();
                } else {
                    editor.putBoolean(AUTO_LOGIN, false);
                    editor.commit();
                    editor.apply();
                }
            }
        });

        //To show or hide password text
        showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Checked sets only the password variation bits, without TYPE_CLASS_TEXT. Unchecked
            // sets the text class together with the password variation.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });

        // Copies build flags from the manifest meta-data into preferences. The flags count as set
        // only when their text equals "true" exactly, so "TRUE" or "yes" count as false.
        try {
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String bgColor = appInfo.metaData.get("bgColor").toString();
            String platinum = appInfo.metaData.get("platinum").toString().trim();

            brand = appInfo.metaData.getString("brand").toString();

            String settings = appInfo.metaData.get("settings").toString().trim();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

            // Only a platinum build takes its opcode from "op". Otherwise metaOpcode stays null
            // and the user has to type an opcode.
            if (platinum.equals("true")) {
                metaOpcode = appInfo.metaData.get("op").toString();
                editor.putBoolean(PREF_SEMIPLATINUM, true);
                editor.commit();
                editor.apply();
            } else {
                editor.putBoolean(PREF_SEMIPLATINUM, false);
                editor.commit();
                editor.apply();
            }
            // A meta-data value whose text is "null" is treated like a missing color, and null is
            // stored.
            if (bgColor != null && !bgColor.equals("null")) {
                editor.putString(PREF_BGCOLOR, bgColor);
                editor.commit();
                editor.apply();
            } else {
                editor.putString(PREF_BGCOLOR, null);
                editor.commit();
                editor.apply();
            }

            // The opcode field is hidden whenever a fixed opcode exists, because submit will
            // ignore whatever is typed there.
            if (metaOpcode != null) {
                opcodeInput.setVisibility(View.GONE);
            }

            if (settings.equals("true")) {

                editor.putBoolean(PREF_SETTINGS, true);
                editor.commit();
                editor.apply();
            } else {

                editor.putBoolean(PREF_SETTINGS, false);
                editor.commit();
                editor.apply();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // With no storeupdate saved, the default "1" comes back, so auto-login stays off until a
        // successful fetch stores "2".
        if (Version_Update == "1") {
            autoLoginEnabled = false;
        }

        // Auto-login is also turned off when the running package name differs from the
        // package_name string resource. submit and getOpCode check the same thing before any
        // fetch.
        if (!appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
            autoLoginEnabled = false;
        }

        // Auto-login needs a saved opcode and a true result from checkAndRequestPermissions.
        // Otherwise the form stays open, and a later permission result may carry on through
        // onRequestPermissionsResult.
        if (autoLoginEnabled && opcodeVal != null) {
            if (Helper.checkAndRequestPermissions(startActivity, thisStartActivity)) {
                thisStartActivity.finish();
                thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
            }
        }

        // The form is filled in only when an opcode was saved. Saved credentials without an opcode
        // are not shown.
        if (opcodeVal != null) {
            opcodeInput.setText(opcodeVal);
            displayNameInput.setText(dispName);
            usernameInput.setText(user);
            passwordInput.setText(pass);
        }

        // After a server change or timeout, the login is retried by clicking opButton 700 ms
        // later. onPause cancels the click if it has not run yet.
        if (change_In_Server || req_timeout) {

            handler = new Handler();

            autoClickTask = new Runnable() {
                public void run() {
                    opButton.performClick();
                }
            };

            handler.postDelayed(autoClickTask, 700);
        }

    }

    @Override
    public void onDestroy() {
        // Closes the CallLogHelper opened in onCreate and dismisses any open progress dialog
        // before the window goes away.
        callLogHelper.close();

        if (progressDialog != null)
            progressDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // handler exists only when onCreate scheduled the auto-click. Removing the callback stops
        // the click from firing after the screen is paused.
        if (handler != null)
            handler.removeCallbacks(autoClickTask);

        super.onPause();
    }

    /**
     * Both buttons use the same okListener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(StartActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    private void finishscreen() {
        finish();
    }

    /**
     * Runs the same checks as the end of submit. A matching package name and a connected network
     * lead to SipEngine.fetchOpcode, whose result arrives through the onTrans* callbacks.
     * progressDialog must already exist, because both failure branches dismiss it.
     */
    private void getOpCode(String fetch_opcode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();

        if (appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {

                SettingsActivity.fetch_opcode = fetch_opcode;
                SipEngine.getInstance().fetchOpcode(fetch_opcode);
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        } else {

            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();

            editor.putBoolean(AUTO_LOGIN, false);
            editor.commit();
            editor.apply();

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("unchecked")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles the answer to the request made by Helper.checkAndRequestPermissions. The map
        // starts with all three permissions marked granted, so a permission missing from the
        // result arrays counts as granted.
        switch (requestCode) {
            case Helper.REQUEST_ID_MULTIPLE_PERMISSIONS: {

                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initial
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // Check whether all three permissions are already granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, if all three permissions are held, it either opens
                    // MainActivity when an opcode and non-blank credentials are in memory, or
                    // calls submit(null), which checks the form and starts the fetch.
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {


                        if (opcodeVal != null && user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {
                            finish();
                            startActivity(new Intent(this, MainActivity.class));
                        } else {
                            submit(null);
                        }

                    }
                }
                // Process the permission the user responses
                if (grantResults.length > 0) {

                    // Replaces the defaults with the real answers, pairing permissions[i] with
                    // grantResults[i].
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    // Check for all three permissions
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                        // process the normal flow
                    } else {

                        // The explanation dialog appears when any of the three permissions can
                        // still be asked for. OK asks again through Helper, and Cancel does
                        // nothing.
                        if (
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)

                                ) {
                            showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    Helper.checkAndRequestPermissions(startActivity, thisStartActivity);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    });
                        }
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        else {
                            // Reached when none of the three can be asked for again, so the user
                            // can only grant them in system settings.
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }
            }
            break;
        }
    }


    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public void onTransFailureResponse(TransactionClient transaction, Message response) {

        // Every failure response to the fetch is reported as an invalid opcode. The outer Runnable
        // already runs on the UI thread, so the nested runOnUiThread dismisses the dialog at once.
        thisStartActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thisStartActivity.progressDialog != null) {

                    thisStartActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thisStartActivity.progressDialog.dismiss();
                        }
                    });
                }
                Toast.makeText(startActivity, "Invalid opcode!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Provisional responses are ignored, and the progress dialog stays open until a final response
     * or a timeout.
     */
    @Override
    public void onTransProvisionalResponse(TransactionClient transaction, Message response) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient transaction, final Message response) {

        // Records the opcode and user in CallLogHelper on the calling thread, before switching to
        // the UI thread.
        CallLogHelper callLogHelper1 = new CallLogHelper(thisStartActivity);
        callLogHelper1.insertOpcode(opcodeVal, user);
        callLogHelper1.close();

        final String serverAddress, outboundAddress, footerText, headerText, balanceUrl;
        // Reads five response headers: "out" for the outbound address, "bal" for the balance URL,
        // "si" for the server address, "hd" for the header text and "ft" for the footer text.
        outboundAddress = response.getHeader("out").getValue();
        balanceUrl = response.getHeader("bal").getValue();
        serverAddress = response.getHeader("si").getValue();
        headerText = response.getHeader("hd").getValue();
        footerText = response.getHeader("ft").getValue();

        thisStartActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();

                    // A value such as "h:5060" stores host "h" and port "5060". The port is
                    // written first, so with "h:" the split returns one element, index 1 throws,
                    // and neither value is stored. Without a colon only the host is written and
                    // the old port stays.
                    if (serverAddress.indexOf(":") != -1) {
                        try {
                            editor.putString(PREF_PORT, serverAddress.split(":")[1]);
                            editor.putString(PREF_HOST, serverAddress.split(":")[0]);
                        } catch (Exception e) {
                        }
                    } else {
                        editor.putString(PREF_HOST, serverAddress);
                    }

                    // Here the host is written first, so "h:" still stores host "h" before the
                    // port lookup throws.
                    if (outboundAddress.indexOf(":") != -1) {
                        try {
                            editor.putString(OUTBOUND_HOST, outboundAddress.split(":")[0]);
                            editor.putString(OUTBOUND_PORT, outboundAddress.split(":")[1]);
                        } catch (Exception ex) {
                        }
                    } else {
                        editor.putString(OUTBOUND_HOST, outboundAddress);
                    }

                    // Writing "2" lifts onCreate's block on auto-login. The opcode and credentials
                    // from the static fields are saved as the ones the server accepted.
                    editor.putString(storeupdate, "2");
                    editor.putString(FOOTER_TEXT, footerText);
                    editor.putString(HEADER_TEXT, headerText);
                    editor.putString(BALANCEURL, balanceUrl);
                    editor.putString(OPCODE, opcodeVal);
                    editor.putString(PREF_USERNAME, user);
                    editor.putString(PREF_PASSWORD, pass);
                    editor.commit();
                    editor.apply();

                    // serverAddress has already been used above, so a null value would have ended
                    // in the catch. Reaching this point always opens MainActivity.
                    if (serverAddress != null) {

                        thisStartActivity.finish();
                        thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
                    }
                    if (thisStartActivity.progressDialog != null) {

                        thisStartActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thisStartActivity.progressDialog.dismiss();
                            }
                        });

                    }
                } catch (Exception exc) {
                    // Any exception while saving still dismisses the progress dialog, leaving the
                    // user on this screen.
                    if (thisStartActivity.progressDialog != null) {

                        thisStartActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                thisStartActivity.progressDialog.dismiss();
                            }
                        });
                    }
                    exc.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onTransTimeout(TransactionClient transactionClient) {

        // A fetch that times out dismisses the dialog and shows a timeout toast. The form stays
        // filled in for another try.
        thisStartActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (thisStartActivity.progressDialog != null) {

                    thisStartActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            thisStartActivity.progressDialog.dismiss();
                        }
                    });
                }
                Toast.makeText(startActivity, "Connection Timeout!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    CheckBox showPasswordBox = null;

    /**
     * The view argument is never read; onRequestPermissionsResult calls this with null. Checks run
     * in order: credentials, then opcode, then display name. The first empty one shows an info
     * dialog and stops. The checks compare with "" exactly, so text made only of spaces passes.
     */
    public void submit(View view) {
        opcode = "";
        // A fixed opcode from the meta-data always wins over the input field.
        if (metaOpcode != null) {
            opcode = metaOpcode;

        } else {

            opcode = opcodeInput.getText().toString();
        }


        if (usernameInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (opcode.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter opcode !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (displayNameInput.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter display Name !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            // When checkAndRequestPermissions returns false, the form is only saved, using
            // SettingsActivity's keys, and no fetch is sent. onRequestPermissionsResult later
            // calls submit(null) to go on.
            if (!Helper.checkAndRequestPermissions(startActivity, thisStartActivity)) {

                // The prefix is added once: with prefix p, "123" becomes p + "123", and an opcode
                // that already starts with p is left as it is.
                opcode = opcode.startsWith(SettingsActivity.PREFIX) ? opcode : SettingsActivity.PREFIX + opcode;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(SettingsActivity.OPCODE, opcode);
                editor.putString(SettingsActivity.PREF_DISP_NAME, displayNameInput.getText().toString());
                editor.putString(SettingsActivity.PREF_USERNAME, usernameInput.getText().toString());
                editor.putString(SettingsActivity.PREF_PASSWORD, passwordInput.getText().toString());
                editor.commit();
                editor.apply();

            } else {

                opcode = opcode.startsWith(SettingsActivity.PREFIX) ? opcode : SettingsActivity.PREFIX + opcode;

                // Reloads the registration id from preferences each time the form is submitted.
                registrationId = prefs.getString(REGISTRATION_ID, null);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putString(OPCODE, opcode);

                editor.putString(PREF_DISP_NAME, displayNameInput.getText().toString());
                editor.putString(PREF_USERNAME, usernameInput.getText().toString());
                editor.putString(PREF_PASSWORD, passwordInput.getText().toString());


                // Saves the checkbox state again here, replacing whatever the checkbox listener
                // stored.
                if (autoLoginBox.isChecked()) {
                    editor.putBoolean(AUTO_LOGIN, true);
                } else {
                    editor.putBoolean(AUTO_LOGIN, false);
                }


                editor.commit();

                editor.apply();

                // The dialog is shown before the fetch. The failure, timeout or success callback
                // dismisses it, or the branches below do when no fetch is sent.
                progressDialog = new ProgressDialog(StartActivity.this);
                progressDialog.setMessage("Please wait loading...");
                progressDialog.show();

                // The statics are set before the fetch because onTransSuccessResponse saves these
                // static values, not the input fields.
                StartActivity.opcodeVal = opcode;
                StartActivity.user = usernameInput.getText().toString();
                StartActivity.pass = passwordInput.getText().toString();


                // This local opcode hides the field of the same name and holds the same prefixed
                // value.
                String opcode = StartActivity.opcodeVal;
                SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();

                // Same package and network checks as getOpCode. SettingsActivity.fetch_opcode
                // records which opcode is being fetched.
                if (appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {

                        SettingsActivity.fetch_opcode = opcode;
                        SipEngine.getInstance().fetchOpcode(opcode);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Copyright Infrigement !", Toast.LENGTH_SHORT).show();

                    // On a package-name mismatch, auto-login is also turned off in preferences, so
                    // the next launch shows the form.
                    editor2.putBoolean(AUTO_LOGIN, false);
                    editor2.commit();
                    editor2.apply();

                }

            }

        }

    }
}
