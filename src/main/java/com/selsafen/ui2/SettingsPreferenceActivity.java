/*
 * Loads the preference screen from R.xml.preferences, holds one lazily created AudioControl shared
 * by other screens, and maps the engine's numeric status codes to display text.
 */
package com.selsafen.ui2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ringcallvoip.R;
import com.selsafen.sip.media.AudioControl;

/**
 * The settings screen, over the values the engine registers with, and the texts of the engine's
 * status codes.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

    public static final String MAIN_ACTIVITY_BRECEIVER = "com.selsafen.ui2.MAIN_ACTIVITY_BRECEIVER";

    private static AudioControl audioControl;

    /**
     * Synchronized, so two threads making the first call both get the same single instance; being
     * static, it outlives any one activity.
     */
    public static synchronized AudioControl getAudioControl() {
        if (audioControl == null) {
            audioControl = new AudioControl();
        }
        return audioControl;
    }

    /** The text shown for a status code; null for a code that only acts. */
    public static String getMsg(int code) {
        // 200 and 403 match the SIP response codes of those names, while the rest are the app's
        // own. A code that is not listed, such as 2013, which GenericAudio broadcasts on the first
        // received packet, gives null.
        switch (code) {
            case 1000:
                return "Registering...";
            case 200:
                return "Registered";
            case 403:
                return "Invalid Username/Password";
            case 1001:
                return "Not Registered";
            case 2016:
                return "Account Expired";
            case 2018:
                return "Server Changed";
            case 2019:
                return "Request Timeout";
            case 2001:
                return "Calling...";
            case 2009:
                return "Trying...";
            case 2011:
                return "Ringing...";
            case 2008:
                return "Connected";
            case 2003:
                return "Call Ended";
            case 2004:
                return "User Busy";
            case 2005:
                return "Call Failed";
            case 2007:
                return "Not Reachable";
            case 2017:
                return "No Balance";
            case 2010:
                return "Incoming Call";
            case 2006:
                return "Missed Call";
            default:
                return null;
        }
    }

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
